/*
 * Gives Dagger a LocationTracker built from a FusedLocationProviderClient and the Application.
 * get() resolves the location client first and the application second, then passes both to the
 * static provides method. The result of that method must not be null.
 */
package it.galvotec.havanaecom.maps;

import android.app.Application;

import com.google.android.gms.location.FusedLocationProviderClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import it.galvotec.havanaecom.maps.location.LocationTracker;

import javax.inject.Provider;

public final class DI_ProvidesLocationTrackerFactory implements Factory<LocationTracker> {
  private final Provider<FusedLocationProviderClient> fusedLocationProviderClientProvider;

  private final Provider<Application> applicationProvider;

  public DI_ProvidesLocationTrackerFactory(
      Provider<FusedLocationProviderClient> fusedLocationProviderClientProvider,
      Provider<Application> applicationProvider) {
    this.fusedLocationProviderClientProvider = fusedLocationProviderClientProvider;
    this.applicationProvider = applicationProvider;
  }

  /**
   * Nothing is cached here. Each call asks both providers again and calls the module method again.
   */
  @Override
  public LocationTracker get() {
    return providesLocationTracker(fusedLocationProviderClientProvider.get(), applicationProvider.get());
  }

  public static DI_ProvidesLocationTrackerFactory create(
      Provider<FusedLocationProviderClient> fusedLocationProviderClientProvider,
      Provider<Application> applicationProvider) {
    return new DI_ProvidesLocationTrackerFactory(fusedLocationProviderClientProvider, applicationProvider);
  }

  /**
   * If the module method returns null, a NullPointerException is raised here instead of null
   * reaching whatever asked for the tracker.
   */
  public static LocationTracker providesLocationTracker(
      FusedLocationProviderClient locationClient, Application application) {
    return Preconditions.checkNotNullFromProvides(DI.INSTANCE.providesLocationTracker(locationClient, application));
  }
}
