/*
 * Hilt bindings for location, one of each for the whole application: the fused location client
 * from Play services, and the tracker built on that client and the Application.
 */
package it.galvotec.havanaecom.maps

import android.app.Application
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import it.galvotec.havanaecom.maps.location.DefaultLocationTracker
import it.galvotec.havanaecom.maps.location.LocationTracker
import javax.inject.Singleton

/**
 * The device's position: the fused location client and the tracker built on it.
 */
@Module
@InstallIn(SingletonComponent::class)
object DI {

    @Provides
    @Singleton
    fun providesFusedLocationProviderClient(context: Application): FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)

    /**
     * Taking the client as a parameter makes Hilt pass the singleton above, so the tracker uses
     * that same client.
     */
    @Provides
    @Singleton
    fun providesLocationTracker(
        locationClient: FusedLocationProviderClient,
        application: Application
    ): LocationTracker = DefaultLocationTracker(locationClient, application)
}
