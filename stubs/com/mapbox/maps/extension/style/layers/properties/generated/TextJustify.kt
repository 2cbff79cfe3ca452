// Stand-in for the map renderer's layer property value
// com.mapbox.maps.extension.style.layers.properties.generated.TextJustify (not obtainable here).
package com.mapbox.maps.extension.style.layers.properties.generated

enum class TextJustify(val value: String) {
    LEFT("left")
}
