// Stand-in for the map renderer's com.mapbox.maps.ScreenCoordinate (not obtainable here): a point
// on the map view in pixels from its top left corner.
package com.mapbox.maps

data class ScreenCoordinate(val x: Double, val y: Double)
