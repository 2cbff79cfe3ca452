// Stand-in for the map renderer's camera animation extension
// com.mapbox.maps.plugin.animation.flyTo (not obtainable here). The stand-in draws no frames, so
// the camera goes straight to where the flight would end, whatever the animation options, and the
// listener hears that the flight has ended.
package com.mapbox.maps.plugin.animation

import android.animation.Animator
import android.animation.ValueAnimator
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapboxMap

fun MapboxMap.flyTo(
    cameraOptions: CameraOptions,
    animationOptions: MapAnimationOptions? = null,
    animatorListener: Animator.AnimatorListener? = null
) {
    setCamera(cameraOptions)
    animatorListener?.onAnimationEnd(ValueAnimator())
}
