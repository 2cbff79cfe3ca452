// Stand-in for the map renderer's com.mapbox.maps.QueriedFeature (not obtainable here): a feature
// found by a query.
package com.mapbox.maps

import com.mapbox.geojson.Feature

class QueriedFeature(val feature: Feature)
