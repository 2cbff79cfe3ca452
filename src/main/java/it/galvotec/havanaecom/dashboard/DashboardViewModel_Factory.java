/*
 * Constructs DashboardViewModel for Dagger from six providers: the app and auth repositories, a
 * version-name string, SharedPreferences, a LocationTracker and the SavedStateHandle. The
 * constructor only stores the providers. Each get() resolves all six in a fixed order and passes
 * the results to newInstance, the single place where the view model's constructor is called.
 * Because resolution happens on every call, each new view model receives whatever instances the
 * providers hand out at that moment.
 */
package it.galvotec.havanaecom.dashboard;

import android.content.SharedPreferences;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;

import it.galvotec.havanaecom.data.repository.AppRepository;
import it.galvotec.havanaecom.data.repository.AuthRepository;
import it.galvotec.havanaecom.maps.location.LocationTracker;

import javax.inject.Provider;

public final class DashboardViewModel_Factory implements Factory<DashboardViewModel> {
  private final Provider<AppRepository> appRepositoryProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  /**
   * Resolved as a plain String and passed through unchanged as the versionName argument.
   */
  private final Provider<String> versionNameProvider;

  private final Provider<SharedPreferences> spProvider;

  private final Provider<LocationTracker> locationTrackerProvider;

  private final Provider<SavedStateHandle> savedStateHandleProvider;

  /**
   * All six provider types differ, so a misordered argument fails to compile instead of silently
   * wiring the wrong dependency.
   */
  public DashboardViewModel_Factory(Provider<AppRepository> appRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<String> versionNameProvider,
      Provider<SharedPreferences> spProvider,
      Provider<LocationTracker> locationTrackerProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.appRepositoryProvider = appRepositoryProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.versionNameProvider = versionNameProvider;
    this.spProvider = spProvider;
    this.locationTrackerProvider = locationTrackerProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public DashboardViewModel get() {
    // Java evaluates the arguments left to right, so the app repository is fetched first and the
    // saved-state handle last. If any provider throws, the view model is never built.
    return newInstance(appRepositoryProvider.get(), authRepositoryProvider.get(), versionNameProvider.get(), spProvider.get(), locationTrackerProvider.get(), savedStateHandleProvider.get());
  }

  /**
   * Static entry point equivalent to the constructor; it keeps the same parameter order as
   * newInstance.
   */
  public static DashboardViewModel_Factory create(
      Provider<AppRepository> appRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<String> versionNameProvider,
      Provider<SharedPreferences> spProvider,
      Provider<LocationTracker> locationTrackerProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new DashboardViewModel_Factory(appRepositoryProvider, authRepositoryProvider, versionNameProvider, spProvider, locationTrackerProvider, savedStateHandleProvider);
  }

  /**
   * Lets callers that already hold resolved values build the view model directly, bypassing all
   * providers.
   */
  public static DashboardViewModel newInstance(AppRepository appRepository,
      AuthRepository authRepository, String versionName, SharedPreferences sp,
      LocationTracker locationTracker, SavedStateHandle savedStateHandle) {
    return new DashboardViewModel(appRepository, authRepository, versionName, sp, locationTracker, savedStateHandle);
  }
}
