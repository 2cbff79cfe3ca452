// Stand-in for the map renderer's com.mapbox.maps.plugin.gestures.OnMapClickListener (not
// obtainable here): a tap on the map at a coordinate. Returns true when the tap is handled.
package com.mapbox.maps.plugin.gestures

import com.mapbox.geojson.Point

fun interface OnMapClickListener {
    fun onMapClick(point: Point): Boolean
}
