package com.quadarix.mapbox.internal

import com.mapbox.geojson.Feature
import com.quadarix.core.MPPolygonGeometry
import kotlin.jvm.internal.Ref

// Converts the QuadaRix polygon geometry into a GeoJSON string
internal class PolygonJsonConverter(
    private val ref: Ref.ObjectRef<String>,
    private val geometry: MPPolygonGeometry
) {
    fun run() {
        // Parsed and re-serialised with Mapbox Feature; the caller reads the result from ref.
        ref.element = Feature.fromJson(geometry.toGeoJSONFeature()).toJson()
    }
}
