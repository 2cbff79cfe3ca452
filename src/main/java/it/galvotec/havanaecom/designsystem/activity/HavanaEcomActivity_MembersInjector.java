/*
 * Fills the injected fields of a HavanaEcomActivity that already exists, instead of constructing
 * one. injectMembers reads the preferences provider and then the app config provider. It writes
 * each value through a static method that assigns the field directly.
 */
package it.galvotec.havanaecom.designsystem.activity;

import android.content.SharedPreferences;

import dagger.MembersInjector;

import it.galvotec.havanaecom.model.system.config.AppConfig;

import javax.inject.Provider;

public final class HavanaEcomActivity_MembersInjector implements MembersInjector<HavanaEcomActivity> {
  private final Provider<SharedPreferences> preferencesProvider;

  private final Provider<AppConfig> appConfigProvider;

  public HavanaEcomActivity_MembersInjector(Provider<SharedPreferences> preferencesProvider,
      Provider<AppConfig> appConfigProvider) {
    this.preferencesProvider = preferencesProvider;
    this.appConfigProvider = appConfigProvider;
  }

  public static MembersInjector<HavanaEcomActivity> create(
      Provider<SharedPreferences> preferencesProvider, Provider<AppConfig> appConfigProvider) {
    return new HavanaEcomActivity_MembersInjector(preferencesProvider, appConfigProvider);
  }

  /**
   * Preferences are set before app config. The activity exists before this runs, so both fields
   * hold no injected value until this call.
   */
  @Override
  public void injectMembers(HavanaEcomActivity instance) {
    injectPreferences(instance, preferencesProvider.get());
    injectAppConfig(instance, appConfigProvider.get());
  }

  /**
   * The assignment is direct, so preferences cannot be private in the activity.
   */
  public static void injectPreferences(HavanaEcomActivity instance, SharedPreferences preferences) {
    instance.preferences = preferences;
  }

  public static void injectAppConfig(HavanaEcomActivity instance, AppConfig appConfig) {
    instance.appConfig = appConfig;
  }
}
