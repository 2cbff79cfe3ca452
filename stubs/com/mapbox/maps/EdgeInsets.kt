// Stand-in for the map renderer's com.mapbox.maps.EdgeInsets (not obtainable here): insets from
// the map view's edges, in pixels.
package com.mapbox.maps

class EdgeInsets(val top: Double, val left: Double, val bottom: Double, val right: Double)
