// Stand-in for the map renderer's com.mapbox.maps.QueryFeaturesCallback (not obtainable here):
// receives the features of a source query, or an error.
package com.mapbox.maps

import com.mapbox.bindgen.Expected

fun interface QueryFeaturesCallback {
    fun run(features: Expected<String, List<QueriedFeature>>)
}
