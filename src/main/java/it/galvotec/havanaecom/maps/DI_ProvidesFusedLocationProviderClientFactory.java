/*
 * Gives Dagger a FusedLocationProviderClient built from the Application. get() reads the
 * application provider and passes the value to the static provides method. That method calls the
 * module's provides method and passes the result through a null check.
 */
package it.galvotec.havanaecom.maps;

import android.app.Application;

import com.google.android.gms.location.FusedLocationProviderClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DI_ProvidesFusedLocationProviderClientFactory implements Factory<FusedLocationProviderClient> {
  private final Provider<Application> applicationProvider;

  public DI_ProvidesFusedLocationProviderClientFactory(Provider<Application> applicationProvider) {
    this.applicationProvider = applicationProvider;
  }

  @Override
  public FusedLocationProviderClient get() {
    return providesFusedLocationProviderClient(applicationProvider.get());
  }

  public static DI_ProvidesFusedLocationProviderClientFactory create(
      Provider<Application> applicationProvider) {
    return new DI_ProvidesFusedLocationProviderClientFactory(applicationProvider);
  }

  /**
   * checkNotNullFromProvides throws a NullPointerException when the module returns null, so a
   * consumer never receives a null client.
   */
  public static FusedLocationProviderClient providesFusedLocationProviderClient(
      Application context) {
    return Preconditions.checkNotNullFromProvides(DI.INSTANCE.providesFusedLocationProviderClient(context));
  }
}
