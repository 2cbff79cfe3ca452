// Stand-in for the map renderer's layer property value
// com.mapbox.maps.extension.style.layers.properties.generated.IconPitchAlignment (not obtainable here).
package com.mapbox.maps.extension.style.layers.properties.generated

enum class IconPitchAlignment(val value: String) {
    MAP("map")
}
