/*
 * Builds DeleteAccountViewModel instances for Dagger by taking an AuthRepository from the held
 * provider on each get call. create wraps a provider, while newInstance skips the provider and
 * calls the constructor with a repository already in hand.
 */
package it.galvotec.havanaecom.auth.deleteaccount;

import dagger.internal.Factory;

import it.galvotec.havanaecom.data.repository.AuthRepository;

import javax.inject.Provider;

public final class DeleteAccountViewModel_Factory implements Factory<DeleteAccountViewModel> {
  private final Provider<AuthRepository> authRepositoryProvider;

  public DeleteAccountViewModel_Factory(Provider<AuthRepository> authRepositoryProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
  }

  @Override
  public DeleteAccountViewModel get() {
    // The repository is looked up again on every call, so the provider's scope decides whether
    // view models share one repository.
    return newInstance(authRepositoryProvider.get());
  }

  public static DeleteAccountViewModel_Factory create(
      Provider<AuthRepository> authRepositoryProvider) {
    return new DeleteAccountViewModel_Factory(authRepositoryProvider);
  }

  public static DeleteAccountViewModel newInstance(AuthRepository authRepository) {
    return new DeleteAccountViewModel(authRepository);
  }
}
