// Stand-in for the map renderer's com.mapbox.maps.extension.style.layers.generated.FillLayer (not
// obtainable here): a polygon fill layer.
package com.mapbox.maps.extension.style.layers.generated

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.Layer

class FillLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId) {
    fun fillColor(fillColor: Expression): FillLayer = apply { setProperty("fillColor", fillColor) }
    fun fillColor(fillColor: Int): FillLayer = apply { setProperty("fillColor", fillColor) }
    fun fillOpacity(fillOpacity: Expression): FillLayer = apply { setProperty("fillOpacity", fillOpacity) }
}
