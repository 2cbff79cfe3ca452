/*
 * Configures an interpolation as exponential with its own base constant, driven by the map zoom
 * level, and adds two stops in order.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.InterpolatorBuilder

internal object ExponentialZoomInterpolation2 : (InterpolatorBuilder) -> Unit {
    override fun invoke(it: InterpolatorBuilder) {
        it.exponential(ExponentialZoomInterpolation2Base)
        it.zoom()
        it.stop(ExponentialZoomInterpolation2FirstStop)
        it.stop(ExponentialZoomInterpolation2SecondStop)
    }
}
