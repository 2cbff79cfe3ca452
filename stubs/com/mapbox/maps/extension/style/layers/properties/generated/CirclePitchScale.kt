// Stand-in for the map renderer's layer property value
// com.mapbox.maps.extension.style.layers.properties.generated.CirclePitchScale (not obtainable here).
package com.mapbox.maps.extension.style.layers.properties.generated

enum class CirclePitchScale(val value: String) {
    MAP("map")
}
