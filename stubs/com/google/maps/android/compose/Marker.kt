// Stand-in for the Google Maps Compose wrapper (com.google.maps.android:maps-compose), whose POMs
// Maven can't read here: MarkerState, rememberMarkerState and Marker. A marker is drawn as a plain
// tappable line of text (title and snippet) inside the stand-in GoogleMap; its icon is not drawn.
package com.google.maps.android.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.LatLng

/**
 * Where a marker stands.
 */
class MarkerState(position: LatLng = LatLng(0.0, 0.0)) {
    var position: LatLng by mutableStateOf(position)
}

/**
 * A MarkerState remembered at this place in the composition; [position] is read only when it is
 * first created.
 */
@Composable
fun rememberMarkerState(position: LatLng = LatLng(0.0, 0.0)): MarkerState =
    remember { MarkerState(position) }

/**
 * One marker of the map, shown as "title - snippet"; a tap calls [onClick] with the marker's state.
 * The map has no default marker handling here, so what onClick returns is not used.
 */
@Composable
fun Marker(
    state: MarkerState = rememberMarkerState(),
    title: String? = null,
    snippet: String? = null,
    icon: BitmapDescriptor? = null,
    onClick: (MarkerState) -> Boolean = { false },
) {
    Text(
        text = listOfNotNull(title, snippet).joinToString(" - "),
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick(state) }
            .padding(12.dp)
    )
}
