/*
 * Shows a Google Map of the MapsData markers once location permissions are granted, and otherwise
 * a screen that asks for them. MapsUI holds the selected marker and a saveable camera state.
 * GoogleMarkers draws one pin per marker, tinted through getMarkerIcon, and writes the clicked
 * marker back into that selection. That makes the bottom card built by markerCard slide in, and
 * its button passes the marker's callback string to goToMarker. The close button calls hideMaps,
 * and the camera starts where calculateCenterOfMarkers points.
 */
package it.galvotec.havanaecom.maps

import android.graphics.Color
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.GppGood
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.MultiplePermissionsState
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.rememberMarkerState
import it.galvotec.havanaecom.designsystem.theme.havanaColors
import it.galvotec.havanaecom.designsystem.theme.havanaTypography
import it.galvotec.havanaecom.model.ui.MapsData
import kotlin.collections.listOf

/**
 * Entry composable. The caller supplies the markers and two callbacks, one to leave the map and
 * one taking a marker's callback string. Selection state stays local to this composable.
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun MapsUI(modifier: Modifier = Modifier, data: MapsData, hideMaps: () -> Unit,
           goToMarker: (String) -> Unit) {
    // marker currently selected on the map, shown in the bottom card
    var currentSelectedLocation by remember { mutableStateOf<MapsData.Marker?>(null) }
    // The saver keeps the camera across configuration changes. The initial position is computed
    // only when the state is first created, so a later change to data.listOfMarker does not
    // re-center the camera.
    val cameraPositionState = rememberSaveable(saver = CameraPositionState.Saver) {
        CameraPositionState().apply {
            // start centered on the markers
            position = calculateCenterOfMarkers(data.listOfMarker)
        }
    }

    // Set property using MapProperties which you can use to enable
    // MapType, isMyLocationEnabled etc.
    val mapProperties = MapProperties(
        isMyLocationEnabled = true // only enable if user has accepted location permissions.
    )
    // Using default MapUISettings which enables the display of
    // +/- Buttons
    // to increment/decrement the zoom of the camera view.
    val mapUiSettings = MapUiSettings(
        zoomControlsEnabled = true // show +/- Buttons
    )
    // Both permissions are requested together, and allPermissionsGranted below needs fine and
    // coarse location alike.
    val locationPermissionsState = rememberMultiplePermissionsState(
        listOf(
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"
        )
    )
    // The map is composed only in this branch, so isMyLocationEnabled = true is applied only after
    // both permissions are held. When a grant arrives, the permission state changes and
    // recomposition switches from the request screen to the map.
    if (locationPermissionsState.allPermissionsGranted) {
        // The Box stacks its children in order: map, then close button, then card. The later
        // children are drawn above the map.
        Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
            GoogleMap(
                modifier = Modifier.fillMaxSize(),
                properties = mapProperties,
                cameraPositionState = cameraPositionState,
                uiSettings = mapUiSettings
            ) {
                // content provided in this builder block is placed on top of the map
                GoogleMarkers(data.listOfMarker, onClickMarker = { currentSelectedLocation = it })
            }
            // The button only calls hideMaps and does not clear the selection.
            IconButton(onClick = hideMaps,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(6.dp),
                colors = IconButtonDefaults.filledIconButtonColors(
                    containerColor = havanaColors.primary,
                    contentColor = havanaColors.onPrimary
                )
            ) {
                Icon(Icons.Outlined.Close, "")
            }
            // Visibility follows the selection. Clicking another marker while the card is shown
            // keeps visible true, so only the card's content changes and no enter animation runs
            // again.
            AnimatedVisibility(
                visible = currentSelectedLocation != null,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth(),
                enter = slideInVertically() + expandVertically() + fadeIn(),
                exit = slideOutVertically() + shrinkVertically() + fadeOut()
            ) {
                // The let narrows the nullable state. The card is built only while a marker is
                // selected.
                currentSelectedLocation?.let { marker ->
                    Surface(
                        modifier = Modifier,
                        shape = RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp),
                        color = havanaColors.surface
                    ) {
                        markerCard(marker, goToMarker)
                    }
                }
            }
        }
    } else {
        // ask for the location permissions
        NotGrantedCameraPermission(modifier, locationPermissionsState)
    }
}

/**
 * Request screen shown instead of the map. Its button launches one system request for both
 * location permissions held in locationPermissionsState.
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
private fun NotGrantedCameraPermission(
    modifier: Modifier = Modifier,
    locationPermissionsState: MultiplePermissionsState,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Picks the rationale text when the permission state reports that a rationale should be
        // shown, and the plain request text otherwise.
        val message = if (locationPermissionsState.shouldShowRationale) {
            stringResource(R.string.location_permission_show_rationale_message)
        } else {
            stringResource(R.string.location_permission_message)
        }
        Text(text = message,
            textAlign = TextAlign.Center)
        Button(
            onClick = { locationPermissionsState.launchMultiplePermissionRequest() },
            modifier = Modifier.padding(top = 12.dp, bottom = 60.dp)
        ) {
            Icon(imageVector = Icons.Default.GppGood, contentDescription = stringResource(R.string.location_permission_permission_btn))
        }
    }
}

@Composable
private fun GoogleMarkers(markers: List<MapsData.Marker>, onClickMarker: (marker: MapsData.Marker) -> Unit) {
    // rememberMarkerState is remembered per loop slot. The LatLng passed here is only the initial
    // position for that slot, so a later change to a marker's lat or lng does not move an existing
    // pin.
    markers.forEach { marker ->
        val markerState = rememberMarkerState(position = LatLng(marker.lat, marker.lng))
        // Returning false from onClick lets the map also run its default marker behaviour, moving
        // the camera to the pin and opening its info window with title and snippet. The selection
        // callback still runs first.
        Marker(
            state = markerState,
            title = marker.title,
            snippet = marker.description, // additional details
            icon = getMarkerIcon(marker.color),
            onClick = { onClickMarker(marker); false }
        )
    }
}

/**
 * Camera position centred on the middle of the markers' bounds, at city zoom; with no markers it
 * looks at 0,0 from afar.
 */
fun calculateCenterOfMarkers(list: List<MapsData.Marker>): CameraPosition {
    // An empty list is handled here because building LatLngBounds with no points throws.
    if (list.isEmpty()) return CameraPosition.fromLatLngZoom(LatLng(0.0, 0.0), 1f)
    val bounds = LatLngBounds.builder().apply {
        // The bounds grow to cover every marker. For example, markers at (45.0, 9.0) and (46.0,
        // 11.0) give a centre of (45.5, 10.0).
        list.forEach { include(LatLng(it.lat, it.lng)) }
    }.build()
    // The zoom is fixed at 12 whatever the spread of the markers, so the view is not fitted to the
    // bounds.
    return CameraPosition.fromLatLngZoom(bounds.center, 12f)
}

/**
 * Card of the selected marker: its title and description, and a button handing the marker's own
 * callback to goToMarker.
 */
@Composable
fun markerCard(marker: MapsData.Marker, goToMarker: (String) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(text = marker.title, color = havanaColors.onSurface, style = havanaTypography.titleMedium)
        Text(text = marker.description, color = havanaColors.onSurface, style = havanaTypography.bodyMedium)
        // Only the marker's callback string leaves this card, not the marker itself.
        Button(
            onClick = { goToMarker(marker.callback) },
            modifier = Modifier.align(Alignment.End)
        ) {
            // The arrow icon's accessibility description comes from marker.nome, not from the
            // title shown above it.
            Icon(imageVector = Icons.AutoMirrored.Filled.ArrowForward, contentDescription = marker.nome)
        }
    }
}

/**
 * Default marker pin tinted with the hue of color ("#rrggbb").
 */
fun getMarkerIcon(color: String): BitmapDescriptor {
    val hsv = FloatArray(3)
    // Color.parseColor throws IllegalArgumentException for a string it cannot parse. Only the hue
    // survives and saturation and value are dropped. For example, "#00ff00" gives hue 120 (a green
    // pin), while grey "#808080" gives hue 0 and so the same pin as red.
    Color.colorToHSV(Color.parseColor(color), hsv)
    // hsv[0] lies in [0, 360), the range defaultMarker accepts for a hue.
    return BitmapDescriptorFactory.defaultMarker(hsv[0])
}
