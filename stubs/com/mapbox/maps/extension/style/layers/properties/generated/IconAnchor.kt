// Stand-in for the map renderer's layer property value
// com.mapbox.maps.extension.style.layers.properties.generated.IconAnchor (not obtainable here).
package com.mapbox.maps.extension.style.layers.properties.generated

enum class IconAnchor(val value: String) {
    LEFT("left")
}
