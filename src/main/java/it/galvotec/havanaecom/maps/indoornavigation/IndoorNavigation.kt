/*
 * Shows an indoor map, built from a Mapbox MapView wrapped by a QuadaRix MapControl, with a bottom
 * panel for whichever location was last picked. The MapView and its MPMapConfig are built once per
 * composition and shared by a LaunchedEffect, which creates the control, and by the AndroidView
 * that hosts the view. Marker taps, info-window taps and an optional external id from the web all
 * write the same info state, and a non-null value there makes the panel appear. From the panel,
 * Navigate opens a list of NavigationSource entries, and picking one queries a route from that
 * entry to the selected location and draws it through the current control.
 */
package it.galvotec.havanaecom.maps.indoornavigation

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Directions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapInitOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.ResourceOptions
import com.mapbox.maps.plugin.animation.flyTo
import com.quadarix.core.MPDirectionsRenderer
import com.quadarix.core.MPDirectionsService
import com.quadarix.core.MPLocation
import com.quadarix.core.MPPoint
import com.quadarix.core.MPSelectionBehavior
import com.quadarix.core.MapControl
import com.quadarix.core.QuadaRix
import com.quadarix.core.models.MPIMarker
import com.quadarix.core.models.MPOnInfoWindowClickListener
import com.quadarix.core.models.MPOnMarkerClickListener
import com.quadarix.mapbox.MPMapConfig
import it.galvotec.havanaecom.designsystem.component.LocalMapboxApiKey
import it.galvotec.havanaecom.designsystem.component.LocalMapsPeopleApiKey
import it.galvotec.havanaecom.designsystem.theme.havanaColors
import it.galvotec.havanaecom.designsystem.theme.havanaTypography
import it.galvotec.havanaecom.designsystem.utils.surfaceColorAtElevation
import kotlinx.coroutines.awaitCancellation

/**
 * The default throws, so reading LocalMaps with no provider above fails at once instead of
 * yielding a map; nothing in this file provides or reads it.
 */
val LocalMaps = staticCompositionLocalOf<MapView> {
    throw IllegalStateException("No Map provided")
}

@Composable
fun IndoorNavigationUI(
    modifier: Modifier = Modifier,
    locationFromWeb: String? = null
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val context = LocalContext.current
    val mapsPeopleApiKey = LocalMapsPeopleApiKey.current
    val mapboxApiKey = LocalMapboxApiKey.current
    // Remembered without keys, the MapView is built once per composition and reused on every
    // recomposition, so the Mapbox token and the starting zoom of 15 apply only at that first
    // build.
    val map = remember {
        val resourceOptions = ResourceOptions.Builder()
            .accessToken(mapboxApiKey)
            .build()
        val cameraOptions = CameraOptions.Builder()
            .zoom(15.0)
            .build()
        val mapInitOptions = MapInitOptions(
            context = context,
            resourceOptions = resourceOptions,
            cameraOptions = cameraOptions
        )
        MapView(context, mapInitOptions)
    }

    // The cast needs LocalContext to be an Activity, or it throws ClassCastException on first
    // composition; like the map, the config is built once.
    val config = remember {
        MPMapConfig.Builder(context as Activity, map.getMapboxMap(), map, mapsPeopleApiKey, true).build()
    }

    // Stays null until MapControl.create calls back, and the route button does nothing while it is
    // null.
    val mapControl = remember { mutableStateOf<MapControl?>(null) }
    // The selected location; null hides the whole bottom panel, and any non-null value shows it
    // with that location's name.
    val info = remember {
        mutableStateOf<MPLocation?>(null)
    }

    // Both listeners take the tapped marker's id, look it up as a location id and store the result
    // in info, which recomposes the panel.
    val onClickInfoWindowMarker = MPOnInfoWindowClickListener { marker ->
        info.value = QuadaRix.getLocationById(marker.id)
    }

    val onClickMarker = MPOnMarkerClickListener { marker: MPIMarker ->
        info.value = QuadaRix.getLocationById(marker.id)
        true
    }

    // Map and config are remembered without keys, so in practice only a new lifecycleOwner reruns
    // this and creates another MapControl; the one before is destroyed, as it is when the screen
    // leaves.
    LaunchedEffect(key1 = map, key2 = config, key3 = lifecycleOwner) {
        // create answers through a callback, so the effect does not wait here and goes straight on
        // to awaitCancellation; the control is stored and wired only when the callback runs, and
        // every call on it is null-safe because the callback may pass null.
        MapControl.create(config) { control, _ ->
            mapControl.value = control

            control?.setOnMarkerInfoWindowClickListener(onClickInfoWindowMarker)
            control?.setOnMarkerClickListener(onClickMarker)
            control?.enableLiveData("occupancy")
            control?.enableLiveData("availability")
            control?.enableLiveData("position")

            // When a default venue with bounds exists, the camera flies to its centre at zoom 18,
            // closer than the 15 set at build time; Point.fromLngLat takes longitude first, the
            // reverse of MPPoint's lat, lng order further down.
            QuadaRix.getVenues()?.defaultVenue?.bounds?.let { bounds ->
                val options = CameraOptions
                    .Builder()
                    .center(Point.fromLngLat(bounds.center.lng, bounds.center.lat))
                    .zoom(18.0)
                    .build()
                map.getMapboxMap().flyTo(options)
            }
            control?.showUserPosition(true)
            // A location passed in from the web (its external id) is preselected, with its bottom
            // panel, only once a control exists.
            if (locationFromWeb != null && control != null) {
                // Only the first match for the single external id is used; if nothing matches,
                // firstOrNull gives null, selectLocation gets null and info is set to null, so no
                // panel shows.
                val location = QuadaRix.getLocationsByExternalIds(listOf(locationFromWeb)).firstOrNull()
                control.selectLocation(location, MPSelectionBehavior.Builder().build())
                info.value = location
            }
        }
        // awaitCancellation suspends until the effect leaves composition or a key changes, and the
        // finally block then tears down whatever control exists; if the callback has not delivered
        // one yet, mapControl is null and nothing is torn down.
        try {
            awaitCancellation()
        } finally {
            mapControl.value?.run {
                disableLiveData("any")
                onDestroy()
            }
        }
    }

    Box(
        modifier = modifier
    ) {
        // factory hands back the remembered view, so the same MapView instance is attached, and
        // the empty update means state changes are never pushed into it.
        AndroidView(
            factory = { map },
            modifier = Modifier.fillMaxSize(),
            update = { }
        )
        // The block receives mpLocation, but the title reads info.value again; within one
        // composition both hold the same value.
        info.value?.let { mpLocation ->
            val color = havanaColors.surface.surfaceColorAtElevation(
                elevation = 6.dp
            )
            // This remember sits inside the let block, so the flag is dropped and starts again at
            // false whenever info turns null and the panel leaves composition; moving from one
            // non-null location to another keeps it.
            val showNavigationList = remember {
                mutableStateOf(false)
            }
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .clip(
                        RoundedCornerShape(
                            topStart = 24.dp,
                            topEnd = 24.dp
                        )
                    )
                    .background(
                        color = color
                    )
                    .padding(horizontal = 12.dp)
            ) {
                Text(
                    text = info.value?.name ?: "",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 12.dp),
                    color = havanaColors.primary,
                    textAlign = TextAlign.Center,
                    style = havanaTypography.headlineMedium
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The button only opens the list of sources; the route itself is started from
                    // a row below.
                    OutlinedButton(
                        onClick = {
                            showNavigationList.value = true
                        },
                        modifier = Modifier,
                        colors = ButtonDefaults.outlinedButtonColors(),
                        border = BorderStroke(
                            width = 1.dp,
                            color = havanaColors.primary
                        )
                    ) {
                        Text(
                            text = "Navigate"
                        )
                    }
                    // The weighted Spacer takes the rest of the row, keeping the button at the
                    // start.
                    Spacer(modifier = Modifier.weight(1f))
                }
                if (showNavigationList.value) {
                    LazyColumn(
                        modifier = Modifier.padding(bottom = 12.dp)
                    ) {
                        // Rows are keyed by each source's id, so those ids must be unique within
                        // NavigationSource.list, since LazyColumn throws on a duplicate key.
                        items(
                            NavigationSource.list,
                            key = { it.id }
                        ) {
                            Row(
                                modifier = Modifier.padding(top = 4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = it.name,
                                    color = havanaColors.onSurface,
                                    style = havanaTypography.bodyMedium
                                )

                                Spacer(modifier = Modifier.weight(1f))

                                // A tap closes the list first and then, only if a control exists,
                                // builds a fresh directions service and renderer just for this
                                // request.
                                IconButton(
                                    onClick = {
                                        showNavigationList.value = false
                                        val control = mapControl.value
                                        if (control != null) {
                                            val directionsService = MPDirectionsService(context)
                                            val directionsRenderer = MPDirectionsRenderer(control)
                                            // Start is the chosen source's lat and lng with 0.0 as
                                            // the third argument; end is the selected location's
                                            // position, and if info or its position is null the
                                            // fixed coordinates are used in its place.
                                            val start = MPPoint(it.lat, it.lng, 0.0)
                                            val end = MPPoint(
                                                info.value?.position?.lat ?: 45.5194831,
                                                info.value?.position?.lng ?: 9.0743396,
                                                0.0
                                            )

                                            // The result listener is set before the query is sent;
                                            // a null route is ignored, so whatever was drawn
                                            // before stays on the map.
                                            directionsService.setRouteResultListener { route, _ ->
                                                if (route != null) {
                                                    // The route is found - clear old ways and render the new one
                                                    directionsService.clearWayType()
                                                    directionsRenderer.clear()
                                                    directionsRenderer.setRoute(route)
                                                }
                                            }
                                            // Query for Route
                                            directionsService.query(start, end)
                                        }
                                    }
                                ) {
                                    Icon(
                                        imageVector = Icons.Filled.Directions,
                                        contentDescription = "Navigate"
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
