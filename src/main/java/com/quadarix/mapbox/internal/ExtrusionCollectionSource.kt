/*
 * Configures a GeoJSON source from the extrusion collection string, with tolerance 0.0 so the map
 * does not simplify its geometry.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource

internal class ExtrusionCollectionSource(private val extrusionCollection: String) : (GeoJsonSource.Builder) -> Unit {
    override fun invoke(it: GeoJsonSource.Builder) {
        it.data(extrusionCollection)
        it.tolerance(0.0)
    }
}
