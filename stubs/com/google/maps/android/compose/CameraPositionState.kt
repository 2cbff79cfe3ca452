// Stand-in for the Google Maps Compose wrapper (com.google.maps.android:maps-compose), whose POMs
// Maven can't read here: the camera state of a map, holding the real CameraPosition of
// play-services-maps, with the Saver used by rememberSaveable.
package com.google.maps.android.compose

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.setValue
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng

class CameraPositionState(
    position: CameraPosition = CameraPosition(LatLng(0.0, 0.0), 0f, 0f, 0f)
) {
    /**
     * Where the camera looks; observable by composition.
     */
    var position: CameraPosition by mutableStateOf(position)

    companion object {
        /**
         * Saves the position (a Parcelable) and restores a state at that position.
         */
        val Saver: Saver<CameraPositionState, CameraPosition> = Saver(
            save = { it.position },
            restore = { CameraPositionState(it) }
        )
    }
}
