// Stand-in for the map renderer's com.mapbox.maps.extension.style.layers.Layer (not obtainable
// here): a style layer with its id, the source it draws and the properties set on it, kept by
// property name.
package com.mapbox.maps.extension.style.layers

abstract class Layer internal constructor(val layerId: String, val sourceId: String) {
    internal val properties = LinkedHashMap<String, Any>()

    internal fun setProperty(name: String, value: Any) {
        properties[name] = value
    }
}
