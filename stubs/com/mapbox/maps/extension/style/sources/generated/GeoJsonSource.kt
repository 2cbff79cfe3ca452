// Stand-in for the map renderer's GeoJSON source
// com.mapbox.maps.extension.style.sources.generated.GeoJsonSource and its geoJsonSource DSL (not
// obtainable here): keeps the GeoJSON text it was given last.
package com.mapbox.maps.extension.style.sources.generated

import com.mapbox.maps.extension.style.sources.Source

class GeoJsonSource internal constructor(builder: Builder) : Source(builder.sourceId) {
    internal var json: String? = builder.json

    /** Replaces the source's GeoJSON (a Feature or a FeatureCollection). */
    fun data(value: String): GeoJsonSource = apply { json = value }

    class Builder(val sourceId: String) {
        internal var json: String? = null

        fun data(value: String): Builder = apply { json = value }

        fun build(): GeoJsonSource = GeoJsonSource(this)
    }
}

fun geoJsonSource(id: String, block: GeoJsonSource.Builder.() -> Unit = {}): GeoJsonSource =
    GeoJsonSource.Builder(id).apply(block).build()
