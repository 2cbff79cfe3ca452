/*
 * Fills MainActivity's injected fields: first the preferences and app config it inherits from
 * HavanaEcomActivity, then its own navigator. Each value comes from its provider at injection
 * time, so one injectMembers call reads each of the three providers exactly once.
 */
package it.lorrania.mgw.presentation.main;

import android.content.SharedPreferences;

import dagger.MembersInjector;

import it.galvotec.havanaecom.designsystem.activity.HavanaEcomActivity_MembersInjector;
import it.galvotec.havanaecom.model.system.config.AppConfig;
import it.galvotec.havanaecom.navigation.AppComposeNavigator;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<SharedPreferences> preferencesProvider;

  private final Provider<AppConfig> appConfigProvider;

  private final Provider<AppComposeNavigator> appComposeNavigatorProvider;

  public MainActivity_MembersInjector(Provider<SharedPreferences> preferencesProvider,
      Provider<AppConfig> appConfigProvider,
      Provider<AppComposeNavigator> appComposeNavigatorProvider) {
    this.preferencesProvider = preferencesProvider;
    this.appConfigProvider = appConfigProvider;
    this.appComposeNavigatorProvider = appComposeNavigatorProvider;
  }

  /**
   * Returns the MembersInjector interface type, so callers depend only on that interface and not
   * on this class.
   */
  public static MembersInjector<MainActivity> create(
      Provider<SharedPreferences> preferencesProvider, Provider<AppConfig> appConfigProvider,
      Provider<AppComposeNavigator> appComposeNavigatorProvider) {
    return new MainActivity_MembersInjector(preferencesProvider, appConfigProvider, appComposeNavigatorProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // The inherited fields are set through HavanaEcomActivity's injector, so the base-class
    // members are in place before the subclass's own navigator field.
    HavanaEcomActivity_MembersInjector.injectPreferences(instance, preferencesProvider.get());
    HavanaEcomActivity_MembersInjector.injectAppConfig(instance, appConfigProvider.get());
    injectAppComposeNavigator(instance, appComposeNavigatorProvider.get());
  }

  /**
   * Assigns the field directly, which works because the field can be reached from within the same
   * package. Being static, it can be called without an injector instance.
   */
  public static void injectAppComposeNavigator(MainActivity instance,
      AppComposeNavigator appComposeNavigator) {
    instance.appComposeNavigator = appComposeNavigator;
  }
}
