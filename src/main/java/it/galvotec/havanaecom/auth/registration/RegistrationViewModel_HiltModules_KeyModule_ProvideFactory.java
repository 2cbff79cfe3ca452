/*
 * Supplies the RegistrationViewModel key string as a Dagger Factory. One stateless instance is
 * shared through a holder class, and every get() delegates to KeyModule.provide().
 */
package it.galvotec.havanaecom.auth.registration;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class RegistrationViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static RegistrationViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // checkNotNullFromProvides throws if the @Provides method returns null, because this binding
    // is not nullable.
    return Preconditions.checkNotNullFromProvides(RegistrationViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * The JVM initializes this holder on the first create() call, which gives lazy creation that is
   * thread-safe.
   */
  private static final class InstanceHolder {
    private static final RegistrationViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new RegistrationViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
