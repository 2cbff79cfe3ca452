/*
 * Supplies a String binding by passing a Context from its provider to
 * Application.INSTANCE.provideVersion. The result is checked for null before it is returned.
 */
package it.galvotec.havanaecom.model.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class Application_ProvideVersionFactory implements Factory<String> {
  private final Provider<Context> contextProvider;

  public Application_ProvideVersionFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public String get() {
    // No caching here, so each get() calls provideVersion again with a freshly fetched Context.
    return provideVersion(contextProvider.get());
  }

  public static Application_ProvideVersionFactory create(Provider<Context> contextProvider) {
    return new Application_ProvideVersionFactory(contextProvider);
  }

  public static String provideVersion(Context context) {
    // checkNotNullFromProvides makes a null String fail immediately with a NullPointerException.
    return Preconditions.checkNotNullFromProvides(Application.INSTANCE.provideVersion(context));
  }
}
