// Stand-in for the map renderer's com.mapbox.maps.CameraBounds (not obtainable here): the zoom
// range the camera is held to.
package com.mapbox.maps

class CameraBounds(val minZoom: Double, val maxZoom: Double)
