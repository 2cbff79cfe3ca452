// Stand-in for the map renderer's com.mapbox.maps.extension.style.sources.Source (not obtainable
// here): a style source with its id.
package com.mapbox.maps.extension.style.sources

abstract class Source internal constructor(val sourceId: String)
