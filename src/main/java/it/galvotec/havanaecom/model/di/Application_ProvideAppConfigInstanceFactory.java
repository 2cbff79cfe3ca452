/*
 * Builds the AppConfigInstance that other bindings depend on, for example the AppConfig factory
 * and the application members injector. It draws a Context and a Json from two providers and
 * passes both to Application.INSTANCE.provideAppConfigInstance.
 */
package it.galvotec.havanaecom.model.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import it.galvotec.havanaecom.model.system.config.AppConfigInstance;

import javax.inject.Provider;

import kotlinx.serialization.json.Json;

public final class Application_ProvideAppConfigInstanceFactory implements Factory<AppConfigInstance> {
  private final Provider<Context> contextProvider;

  private final Provider<Json> jsonProvider;

  public Application_ProvideAppConfigInstanceFactory(Provider<Context> contextProvider,
      Provider<Json> jsonProvider) {
    this.contextProvider = contextProvider;
    this.jsonProvider = jsonProvider;
  }

  @Override
  public AppConfigInstance get() {
    // Both providers are queried on each call, so whether the same AppConfigInstance is reused
    // depends only on how the supplied providers behave.
    return provideAppConfigInstance(contextProvider.get(), jsonProvider.get());
  }

  public static Application_ProvideAppConfigInstanceFactory create(
      Provider<Context> contextProvider, Provider<Json> jsonProvider) {
    return new Application_ProvideAppConfigInstanceFactory(contextProvider, jsonProvider);
  }

  public static AppConfigInstance provideAppConfigInstance(Context context, Json json) {
    // A null result from the module method turns into a NullPointerException at this point.
    return Preconditions.checkNotNullFromProvides(Application.INSTANCE.provideAppConfigInstance(context, json));
  }
}
