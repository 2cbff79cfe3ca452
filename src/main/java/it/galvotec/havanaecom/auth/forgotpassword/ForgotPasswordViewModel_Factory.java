/*
 * Builds ForgotPasswordViewModel instances for Dagger. Each get() call pulls an AuthRepository
 * from the stored provider and passes it to the constructor through newInstance, so the provider
 * decides whether that repository is shared or fresh.
 */
package it.galvotec.havanaecom.auth.forgotpassword;

import dagger.internal.Factory;

import it.galvotec.havanaecom.data.repository.AuthRepository;

import javax.inject.Provider;

public final class ForgotPasswordViewModel_Factory implements Factory<ForgotPasswordViewModel> {
  private final Provider<AuthRepository> authRepoProvider;

  public ForgotPasswordViewModel_Factory(Provider<AuthRepository> authRepoProvider) {
    this.authRepoProvider = authRepoProvider;
  }

  @Override
  public ForgotPasswordViewModel get() {
    // The provider is read on every call, not once at construction, and newInstance always uses
    // new, so each call returns a distinct view model.
    return newInstance(authRepoProvider.get());
  }

  public static ForgotPasswordViewModel_Factory create(Provider<AuthRepository> authRepoProvider) {
    return new ForgotPasswordViewModel_Factory(authRepoProvider);
  }

  public static ForgotPasswordViewModel newInstance(AuthRepository authRepo) {
    return new ForgotPasswordViewModel(authRepo);
  }
}
