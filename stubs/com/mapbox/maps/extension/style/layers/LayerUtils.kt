// Stand-in for the map renderer's layer extensions on the style
// (com.mapbox.maps.extension.style.layers.addLayer, addLayerAbove, getLayer; not obtainable
// here). Layers are kept bottom to top; the layer object added is the one the style holds, so
// later property changes on it apply to the style.
package com.mapbox.maps.extension.style.layers

import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.StyleInterface

/** Adds the layer on top of the others; a layer whose id is already in the style is not added. */
fun StyleInterface.addLayer(layer: Layer) {
    addLayerAbove(layer, null)
}

/** Adds the layer just above the layer `above`, or on top when that layer is not in the style. */
fun StyleInterface.addLayerAbove(layer: Layer, above: String?) {
    val layers = (this as Style).layers
    if (styleLayerExists(layer.layerId)) return
    val index = layers.indexOfFirst { it.layerId == above }
    if (index < 0) layers.add(layer) else layers.add(index + 1, layer)
}

fun StyleInterface.getLayer(layerId: String): Layer? = (this as Style).layers.firstOrNull { it.layerId == layerId }
