/*
 * Fills the appConfigInstance field of an already constructed HavanaApplication. injectMembers
 * pulls one AppConfigInstance from the provider and assigns it through the static
 * injectAppConfigInstance.
 */
package it.galvotec.havanaecom.model.system;

import dagger.MembersInjector;

import it.galvotec.havanaecom.model.system.config.AppConfigInstance;

import javax.inject.Provider;

public final class HavanaApplication_MembersInjector implements MembersInjector<HavanaApplication> {
  private final Provider<AppConfigInstance> appConfigInstanceProvider;

  public HavanaApplication_MembersInjector(
      Provider<AppConfigInstance> appConfigInstanceProvider) {
    this.appConfigInstanceProvider = appConfigInstanceProvider;
  }

  public static MembersInjector<HavanaApplication> create(
      Provider<AppConfigInstance> appConfigInstanceProvider) {
    return new HavanaApplication_MembersInjector(appConfigInstanceProvider);
  }

  @Override
  public void injectMembers(HavanaApplication instance) {
    // One provider call per injection, so injecting the same application twice replaces the field
    // with whatever the provider returns the second time.
    injectAppConfigInstance(instance, appConfigInstanceProvider.get());
  }

  public static void injectAppConfigInstance(HavanaApplication instance,
      AppConfigInstance appConfigInstance) {
    // The direct assignment needs the field to be visible from this package. The field stays unset
    // until injectMembers runs on the instance.
    instance.appConfigInstance = appConfigInstance;
  }
}
