// Stand-in for the map renderer's
// com.mapbox.maps.extension.style.layers.generated.FillExtrusionLayer (not obtainable here): a
// layer of polygons raised to a height.
package com.mapbox.maps.extension.style.layers.generated

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.Layer

/**
 * Setters only store the value here; the real layer also sends it to its style.
 */
class FillExtrusionLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId) {
    fun filter(filter: Expression): FillExtrusionLayer = apply { setProperty("filter", filter) }
    fun fillExtrusionColor(fillExtrusionColor: Expression): FillExtrusionLayer =
        apply { setProperty("fillExtrusionColor", fillExtrusionColor) }
    fun fillExtrusionHeight(fillExtrusionHeight: Expression): FillExtrusionLayer =
        apply { setProperty("fillExtrusionHeight", fillExtrusionHeight) }
    fun fillExtrusionOpacity(fillExtrusionOpacity: Double): FillExtrusionLayer =
        apply { setProperty("fillExtrusionOpacity", fillExtrusionOpacity) }
}
