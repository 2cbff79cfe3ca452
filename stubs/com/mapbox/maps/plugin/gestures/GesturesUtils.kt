// Stand-in for the map renderer's gesture extension
// com.mapbox.maps.plugin.gestures.addOnMapClickListener (not obtainable here). Taps on the
// MapView reach the listeners in the order they were added, until one handles the tap.
package com.mapbox.maps.plugin.gestures

import com.mapbox.maps.MapboxMap

fun MapboxMap.addOnMapClickListener(listener: OnMapClickListener) {
    clickListeners.add(listener)
}
