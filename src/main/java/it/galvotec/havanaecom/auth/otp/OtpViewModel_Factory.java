/*
 * Creates OtpViewModel for Dagger from two providers, a SavedStateHandle and an AuthRepository.
 * get() resolves both on each call and hands them to newInstance, the only place here where the
 * constructor runs.
 */
package it.galvotec.havanaecom.auth.otp;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;

import it.galvotec.havanaecom.data.repository.AuthRepository;

import javax.inject.Provider;

public final class OtpViewModel_Factory implements Factory<OtpViewModel> {
  private final Provider<SavedStateHandle> stateHandleProvider;

  private final Provider<AuthRepository> authRepoProvider;

  public OtpViewModel_Factory(Provider<SavedStateHandle> stateHandleProvider,
      Provider<AuthRepository> authRepoProvider) {
    this.stateHandleProvider = stateHandleProvider;
    this.authRepoProvider = authRepoProvider;
  }

  @Override
  public OtpViewModel get() {
    // The state handle is resolved before the repository, in the order of the constructor's
    // parameters.
    return newInstance(stateHandleProvider.get(), authRepoProvider.get());
  }

  public static OtpViewModel_Factory create(Provider<SavedStateHandle> stateHandleProvider,
      Provider<AuthRepository> authRepoProvider) {
    return new OtpViewModel_Factory(stateHandleProvider, authRepoProvider);
  }

  /**
   * Static so that callers that already hold both dependencies can build the view model without a
   * factory instance.
   */
  public static OtpViewModel newInstance(SavedStateHandle stateHandle, AuthRepository authRepo) {
    return new OtpViewModel(stateHandle, authRepo);
  }
}
