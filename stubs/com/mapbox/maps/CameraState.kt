// Stand-in for the map renderer's com.mapbox.maps.CameraState (not obtainable here): the camera as
// it is now.
package com.mapbox.maps

import com.mapbox.geojson.Point

class CameraState(val center: Point, val zoom: Double, val bearing: Double, val pitch: Double)
