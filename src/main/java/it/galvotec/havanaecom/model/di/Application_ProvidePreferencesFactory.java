/*
 * Supplies SharedPreferences by passing a Context from its provider to
 * Application.INSTANCE.providePreferences. The static method can be called directly when a Context
 * is already at hand.
 */
package it.galvotec.havanaecom.model.di;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class Application_ProvidePreferencesFactory implements Factory<SharedPreferences> {
  private final Provider<Context> contextProvider;

  public Application_ProvidePreferencesFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SharedPreferences get() {
    // The Context is fetched on each get(), so every request goes back through
    // Application.INSTANCE.providePreferences.
    return providePreferences(contextProvider.get());
  }

  public static Application_ProvidePreferencesFactory create(Provider<Context> contextProvider) {
    return new Application_ProvidePreferencesFactory(contextProvider);
  }

  public static SharedPreferences providePreferences(Context context) {
    // A null SharedPreferences from the module method is rejected with a NullPointerException.
    return Preconditions.checkNotNullFromProvides(Application.INSTANCE.providePreferences(context));
  }
}
