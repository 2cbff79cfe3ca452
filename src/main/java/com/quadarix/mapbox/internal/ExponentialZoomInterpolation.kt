/*
 * Configures an interpolation as exponential with a fixed base, driven by the map zoom level, and
 * adds two stops in this order.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.InterpolatorBuilder

internal object ExponentialZoomInterpolation : (InterpolatorBuilder) -> Unit {
    override fun invoke(it: InterpolatorBuilder) {
        it.exponential(ExponentialZoomInterpolationBase)
        it.zoom()
        it.stop(ExponentialZoomInterpolationFirstStop)
        it.stop(ExponentialZoomInterpolationSecondStop)
    }
}
