// Stand-in for the map renderer's com.mapbox.maps.extension.style.layers.generated.CircleLayer
// (not obtainable here): a circle layer.
package com.mapbox.maps.extension.style.layers.generated

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.layers.properties.generated.CirclePitchAlignment
import com.mapbox.maps.extension.style.layers.properties.generated.CirclePitchScale

/**
 * Setters only store the value here; the real layer also sends it to its style.
 */
class CircleLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId) {
    fun circleRadius(circleRadius: Expression): CircleLayer = apply { setProperty("circleRadius", circleRadius) }
    fun circlePitchAlignment(circlePitchAlignment: CirclePitchAlignment): CircleLayer =
        apply { setProperty("circlePitchAlignment", circlePitchAlignment) }
    fun circlePitchScale(circlePitchScale: CirclePitchScale): CircleLayer =
        apply { setProperty("circlePitchScale", circlePitchScale) }
}
