/*
 * Gets the device's last known location from the fused location provider and gives null rather
 * than throwing when it cannot. It first checks location permissions and provider state. It then
 * bridges the Play Services task into a suspending call. An already finished task is read at once;
 * otherwise success, failure and cancel listeners resume or cancel the waiting coroutine.
 */
package it.galvotec.havanaecom.maps.location

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import it.galvotec.havanaecom.model.log.logD
import kotlinx.coroutines.suspendCancellableCoroutine

class DefaultLocationTracker(
    private val fusedLocationProviderClient: FusedLocationProviderClient,
    private val application: Application,
) : LocationTracker {
    /**
     * Returns null when neither fine nor coarse permission is granted, or when network and GPS are
     * both off. Otherwise it waits for the last known location, which may itself be null.
     */
    override suspend fun getCurrentLocation(): Location? {
        val hasAccessFineLocationPermission =
            ContextCompat.checkSelfPermission(application, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        val hasAccessCoarseLocationPermission =
            ContextCompat.checkSelfPermission(application, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        val locationManager = application.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // True only when both providers are off; one enabled provider is enough to go on.
        val isBothMapsDisAbled =
            !locationManager.isProviderEnabled(
                LocationManager.NETWORK_PROVIDER,
            ) && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        if (!isBothMapsDisAbled && (hasAccessCoarseLocationPermission || hasAccessFineLocationPermission)) {
            return suspendCancellableCoroutine { cont ->
                fusedLocationProviderClient.lastLocation.apply {
                    // A canceled but finished task is not successful, so it yields null here.
                    // Through the listener below, the same cancel ends the coroutine instead.
                    if (isComplete) {
                        if (isSuccessful) {
                            cont.resume(result) {}
                        } else {
                            cont.resume(null) {}
                        }
                    } else {
                        addOnSuccessListener {
                            "position success".logD("Location Tracker")
                            cont.resume(it) {}
                        }
                        addOnFailureListener {
                            "position failure".logD("Location Tracker")
                            it.printStackTrace()
                            cont.resume(null) {}
                        }
                        addOnCanceledListener {
                            "position cancel".logD("Location Tracker")
                            // Cancelling makes the caller's await throw CancellationException
                            // instead of returning null.
                            cont.cancel()
                        }
                    }
                }
            }
        }
        // Reached when both providers are off or neither location permission is granted.
        return null
    }
}
