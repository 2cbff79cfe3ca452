/*
 * Produces RegistrationViewModel for Dagger. The AuthRepository provider is stored at
 * construction, and each get() resolves it and calls newInstance, which is where the constructor
 * runs.
 */
package it.galvotec.havanaecom.auth.registration;

import dagger.internal.Factory;

import it.galvotec.havanaecom.data.repository.AuthRepository;

import javax.inject.Provider;

public final class RegistrationViewModel_Factory implements Factory<RegistrationViewModel> {
  private final Provider<AuthRepository> authRepoProvider;

  public RegistrationViewModel_Factory(Provider<AuthRepository> authRepoProvider) {
    this.authRepoProvider = authRepoProvider;
  }

  @Override
  public RegistrationViewModel get() {
    // Resolving the provider here rather than in the constructor means each view model gets
    // whatever the repository binding supplies at that moment.
    return newInstance(authRepoProvider.get());
  }

  public static RegistrationViewModel_Factory create(
      Provider<AuthRepository> authRepoProvider) {
    return new RegistrationViewModel_Factory(authRepoProvider);
  }

  public static RegistrationViewModel newInstance(AuthRepository authRepo) {
    return new RegistrationViewModel(authRepo);
  }
}
