/*
 * Abstracts getting the current location as a suspending call that may give null.
 */
package it.galvotec.havanaecom.maps.location

import android.location.Location

interface LocationTracker {
    suspend fun getCurrentLocation(): Location?
}
