// Stand-in for the map renderer's layer property value
// com.mapbox.maps.extension.style.layers.properties.generated.CirclePitchAlignment (not obtainable here).
package com.mapbox.maps.extension.style.layers.properties.generated

enum class CirclePitchAlignment(val value: String) {
    MAP("map")
}
