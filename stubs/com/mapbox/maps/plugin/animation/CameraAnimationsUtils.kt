// Stand-in for the map renderer's camera animation extension
// com.mapbox.maps.plugin.animation.flyTo (not obtainable here). The stand-in draws no frames, so
// the camera goes straight to where the flight would end, whatever the animation options.
package com.mapbox.maps.plugin.animation

import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapboxMap

fun MapboxMap.flyTo(cameraOptions: CameraOptions, animationOptions: MapAnimationOptions? = null) {
    setCamera(cameraOptions)
}
