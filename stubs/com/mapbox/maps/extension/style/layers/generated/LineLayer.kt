// Stand-in for the map renderer's com.mapbox.maps.extension.style.layers.generated.LineLayer (not
// obtainable here): a line layer.
package com.mapbox.maps.extension.style.layers.generated

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.layers.properties.generated.LineCap
import com.mapbox.maps.extension.style.layers.properties.generated.LineJoin

/**
 * Offers only these setters; the real LineLayer also has others, such as lineDasharray, lineOffset
 * and lineBlur, which callers of this stub cannot use.
 */
class LineLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId) {
    fun lineColor(lineColor: Expression): LineLayer = apply { setProperty("lineColor", lineColor) }
    fun lineColor(lineColor: Int): LineLayer = apply { setProperty("lineColor", lineColor) }
    fun lineWidth(lineWidth: Expression): LineLayer = apply { setProperty("lineWidth", lineWidth) }
    fun lineWidth(lineWidth: Double): LineLayer = apply { setProperty("lineWidth", lineWidth) }
    fun lineOpacity(lineOpacity: Expression): LineLayer = apply { setProperty("lineOpacity", lineOpacity) }
    fun lineSortKey(lineSortKey: Expression): LineLayer = apply { setProperty("lineSortKey", lineSortKey) }
    fun lineJoin(lineJoin: LineJoin): LineLayer = apply { setProperty("lineJoin", lineJoin) }
    fun lineCap(lineCap: LineCap): LineLayer = apply { setProperty("lineCap", lineCap) }
}
