/*
 * Builds EditPasswordViewModel instances for Dagger by taking an AuthRepository from the held
 * provider on each get call. create wraps a provider, while newInstance skips the provider and
 * calls the constructor with a repository already in hand.
 */
package it.galvotec.havanaecom.auth.editpassword;

import dagger.internal.Factory;

import it.galvotec.havanaecom.data.repository.AuthRepository;

import javax.inject.Provider;

public final class EditPasswordViewModel_Factory implements Factory<EditPasswordViewModel> {
  private final Provider<AuthRepository> authRepositoryProvider;

  public EditPasswordViewModel_Factory(Provider<AuthRepository> authRepositoryProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
  }

  @Override
  public EditPasswordViewModel get() {
    // The repository is looked up again on every call, so the provider's scope decides whether
    // view models share one repository.
    return newInstance(authRepositoryProvider.get());
  }

  public static EditPasswordViewModel_Factory create(
      Provider<AuthRepository> authRepositoryProvider) {
    return new EditPasswordViewModel_Factory(authRepositoryProvider);
  }

  public static EditPasswordViewModel newInstance(AuthRepository authRepository) {
    return new EditPasswordViewModel(authRepository);
  }
}
