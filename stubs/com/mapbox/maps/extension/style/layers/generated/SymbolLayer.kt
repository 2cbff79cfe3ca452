// Stand-in for the map renderer's com.mapbox.maps.extension.style.layers.generated.SymbolLayer
// (not obtainable here): an icon and label layer.
package com.mapbox.maps.extension.style.layers.generated

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.layers.properties.generated.IconAnchor
import com.mapbox.maps.extension.style.layers.properties.generated.IconPitchAlignment
import com.mapbox.maps.extension.style.layers.properties.generated.IconRotationAlignment
import com.mapbox.maps.extension.style.layers.properties.generated.TextJustify

/**
 * Offers only these setters and overloads; the real SymbolLayer also has many more, such as
 * textFont, textColor and iconColor, and further overloads of the ones here, so code built against
 * this stub can reach only this subset.
 */
class SymbolLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId) {
    fun iconImage(iconImage: Expression): SymbolLayer = apply { setProperty("iconImage", iconImage) }
    fun iconImage(iconImage: String): SymbolLayer = apply { setProperty("iconImage", iconImage) }
    fun iconOptional(iconOptional: Boolean): SymbolLayer = apply { setProperty("iconOptional", iconOptional) }
    fun iconIgnorePlacement(iconIgnorePlacement: Boolean): SymbolLayer =
        apply { setProperty("iconIgnorePlacement", iconIgnorePlacement) }
    fun iconAllowOverlap(iconAllowOverlap: Boolean): SymbolLayer = apply { setProperty("iconAllowOverlap", iconAllowOverlap) }
    fun iconRotate(iconRotate: Expression): SymbolLayer = apply { setProperty("iconRotate", iconRotate) }
    fun iconRotationAlignment(iconRotationAlignment: IconRotationAlignment): SymbolLayer =
        apply { setProperty("iconRotationAlignment", iconRotationAlignment) }
    fun iconSize(iconSize: Expression): SymbolLayer = apply { setProperty("iconSize", iconSize) }
    fun iconOpacity(iconOpacity: Expression): SymbolLayer = apply { setProperty("iconOpacity", iconOpacity) }
    fun iconOpacity(iconOpacity: Double): SymbolLayer = apply { setProperty("iconOpacity", iconOpacity) }
    fun iconPitchAlignment(iconPitchAlignment: IconPitchAlignment): SymbolLayer =
        apply { setProperty("iconPitchAlignment", iconPitchAlignment) }
    fun iconAnchor(iconAnchor: IconAnchor): SymbolLayer = apply { setProperty("iconAnchor", iconAnchor) }
    fun symbolSortKey(symbolSortKey: Expression): SymbolLayer = apply { setProperty("symbolSortKey", symbolSortKey) }
    fun textField(textField: Expression): SymbolLayer = apply { setProperty("textField", textField) }
    fun textSize(textSize: Double): SymbolLayer = apply { setProperty("textSize", textSize) }
    fun textMaxWidth(textMaxWidth: Double): SymbolLayer = apply { setProperty("textMaxWidth", textMaxWidth) }
    fun textAnchor(textAnchor: Expression): SymbolLayer = apply { setProperty("textAnchor", textAnchor) }
    fun textJustify(textJustify: TextJustify): SymbolLayer = apply { setProperty("textJustify", textJustify) }
    fun textOffset(textOffset: Expression): SymbolLayer = apply { setProperty("textOffset", textOffset) }
    fun textAllowOverlap(textAllowOverlap: Boolean): SymbolLayer = apply { setProperty("textAllowOverlap", textAllowOverlap) }
    fun textOptional(textOptional: Boolean): SymbolLayer = apply { setProperty("textOptional", textOptional) }
}
