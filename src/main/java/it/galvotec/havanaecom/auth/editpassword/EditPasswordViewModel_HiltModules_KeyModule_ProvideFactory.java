/*
 * Supplies the edit-password view model key as a Dagger Factory. It delegates to KeyModule.provide
 * and rejects a null result, and it hands out a single shared instance because the factory holds
 * no state.
 */
package it.galvotec.havanaecom.auth.editpassword;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class EditPasswordViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static EditPasswordViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // checkNotNullFromProvides throws when the provides method returns null rather than passing
    // null along.
    return Preconditions.checkNotNullFromProvides(EditPasswordViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * The singleton is not built until create first touches this holder class, and Java class
   * initialization keeps that creation thread-safe.
   */
  private static final class InstanceHolder {
    private static final EditPasswordViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new EditPasswordViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
