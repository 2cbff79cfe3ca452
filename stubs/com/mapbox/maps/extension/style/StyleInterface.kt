// Stand-in for the map renderer's com.mapbox.maps.extension.style.StyleInterface (not obtainable
// here): the style operations the layer and source extensions work through.
package com.mapbox.maps.extension.style

import com.mapbox.bindgen.Expected
import com.mapbox.bindgen.None

interface StyleInterface {
    fun styleLayerExists(layerId: String): Boolean

    fun removeStyleLayer(layerId: String): Expected<String, None>
}
