/*
 * Builds an AppConfig for the dependency graph. It takes an AppConfigInstance from the injected
 * provider and passes it to Application.INSTANCE.provideAppConfig. The static provideAppConfig
 * lets a caller that already holds an AppConfigInstance skip the provider.
 */
package it.galvotec.havanaecom.model.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import it.galvotec.havanaecom.model.system.config.AppConfig;
import it.galvotec.havanaecom.model.system.config.AppConfigInstance;

import javax.inject.Provider;

public final class Application_ProvideAppConfigFactory implements Factory<AppConfig> {
  private final Provider<AppConfigInstance> appConfigInstanceProvider;

  public Application_ProvideAppConfigFactory(
      Provider<AppConfigInstance> appConfigInstanceProvider) {
    this.appConfigInstanceProvider = appConfigInstanceProvider;
  }

  @Override
  public AppConfig get() {
    // The provider is asked again on every get(), so this factory caches nothing between calls.
    return provideAppConfig(appConfigInstanceProvider.get());
  }

  public static Application_ProvideAppConfigFactory create(
      Provider<AppConfigInstance> appConfigInstanceProvider) {
    return new Application_ProvideAppConfigFactory(appConfigInstanceProvider);
  }

  public static AppConfig provideAppConfig(AppConfigInstance config) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null, so
    // a null AppConfig fails here and does not reach the consumer.
    return Preconditions.checkNotNullFromProvides(Application.INSTANCE.provideAppConfig(config));
  }
}
