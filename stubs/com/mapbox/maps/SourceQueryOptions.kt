// Stand-in for the map renderer's com.mapbox.maps.SourceQueryOptions (not obtainable here): the
// filter a source query keeps features by. The source layer ids only matter for tiled sources,
// which this stand-in does not have.
package com.mapbox.maps

import com.mapbox.maps.extension.style.expressions.generated.Expression

class SourceQueryOptions(val sourceLayerIds: List<String>?, val filter: Expression)
