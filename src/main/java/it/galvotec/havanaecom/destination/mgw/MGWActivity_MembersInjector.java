/*
 * Sets the preferences and app config fields on an MGWActivity that already exists, instead of
 * building one. injectMembers gets each value from its provider and writes it through the matching
 * static inject method.
 */
package it.galvotec.havanaecom.destination.mgw;

import android.content.SharedPreferences;

import dagger.MembersInjector;

import it.galvotec.havanaecom.model.system.config.AppConfig;

import javax.inject.Provider;

public final class MGWActivity_MembersInjector implements MembersInjector<MGWActivity> {
  private final Provider<SharedPreferences> preferencesProvider;

  private final Provider<AppConfig> appConfigProvider;

  public MGWActivity_MembersInjector(Provider<SharedPreferences> preferencesProvider,
      Provider<AppConfig> appConfigProvider) {
    this.preferencesProvider = preferencesProvider;
    this.appConfigProvider = appConfigProvider;
  }

  public static MembersInjector<MGWActivity> create(
      Provider<SharedPreferences> preferencesProvider, Provider<AppConfig> appConfigProvider) {
    return new MGWActivity_MembersInjector(preferencesProvider, appConfigProvider);
  }

  /**
   * The providers are read on every call, preferences first and app config second.
   */
  @Override
  public void injectMembers(MGWActivity instance) {
    injectPreferences(instance, preferencesProvider.get());
    injectAppConfig(instance, appConfigProvider.get());
  }

  public static void injectPreferences(MGWActivity instance, SharedPreferences preferences) {
    instance.preferences = preferences;
  }

  /**
   * The field is assigned directly, so appConfig cannot be private in MGWActivity. Calling this
   * method alone leaves preferences untouched.
   */
  public static void injectAppConfig(MGWActivity instance, AppConfig appConfig) {
    instance.appConfig = appConfig;
  }
}
