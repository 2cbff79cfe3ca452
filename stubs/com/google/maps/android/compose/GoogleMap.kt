// Stand-in for the Google Maps Compose wrapper (com.google.maps.android:maps-compose), whose POMs
// Maven can't read here: GoogleMap, MapProperties and MapUiSettings as the app calls them. No map
// is rendered (see MapsRenderer); the map's content (its markers) is laid out as a plain column.
package com.google.maps.android.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * Properties of the map; only the location layer switch the app sets.
 */
class MapProperties(val isMyLocationEnabled: Boolean = false)

/**
 * Map controls; only the zoom buttons switch the app sets.
 */
class MapUiSettings(val zoomControlsEnabled: Boolean = true)

/**
 * A map area filling [modifier]; [content] (the markers) is shown as a scrollable column of items.
 */
@Composable
fun GoogleMap(
    modifier: Modifier = Modifier,
    cameraPositionState: CameraPositionState = remember { CameraPositionState() },
    properties: MapProperties = MapProperties(),
    uiSettings: MapUiSettings = MapUiSettings(),
    content: @Composable () -> Unit = {},
) {
    // As a real map starts the renderer before its markers are made.
    MapsRenderer.start()
    Box(modifier = modifier) {
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            content()
        }
    }
}
