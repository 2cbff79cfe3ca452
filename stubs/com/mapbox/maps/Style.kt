// Stand-in for the map renderer's com.mapbox.maps.Style (not obtainable here): the loaded style,
// which keeps its sources, its layers (bottom to top) and its images. Nothing is drawn.
package com.mapbox.maps

import android.graphics.Bitmap
import com.mapbox.bindgen.Expected
import com.mapbox.bindgen.None
import com.mapbox.maps.extension.style.StyleInterface
import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.sources.Source

class Style internal constructor() : StyleInterface {
    internal val layers = ArrayList<Layer>()
    internal val sources = LinkedHashMap<String, Source>()
    internal val images = HashMap<String, Bitmap>()

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    override fun styleLayerExists(layerId: String): Boolean = layers.any { it.layerId == layerId }

    override fun removeStyleLayer(layerId: String): Expected<String, None> =
        if (layers.removeAll { it.layerId == layerId }) Expected(null, None) else Expected("Layer $layerId is not in the style", null)

    fun addImage(imageId: String, bitmap: Bitmap): Expected<String, None> {
        images[imageId] = bitmap
        return Expected(null, None)
    }

    fun removeStyleImage(imageId: String): Expected<String, None> =
        if (images.remove(imageId) != null) Expected(null, None) else Expected("Image $imageId is not in the style", null)
}
