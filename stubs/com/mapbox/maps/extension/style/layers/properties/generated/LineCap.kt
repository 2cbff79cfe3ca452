// Stand-in for the map renderer's layer property value
// com.mapbox.maps.extension.style.layers.properties.generated.LineCap (not obtainable here).
package com.mapbox.maps.extension.style.layers.properties.generated

enum class LineCap(val value: String) {
    ROUND("round")
}
