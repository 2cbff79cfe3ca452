// Stand-in for the map renderer's source extensions on the style
// (com.mapbox.maps.extension.style.sources.addSource, getSource; not obtainable here).
package com.mapbox.maps.extension.style.sources

import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.StyleInterface

/** Adds the source; a source whose id is already in the style is kept and this one dropped. */
fun StyleInterface.addSource(source: Source) {
    (this as Style).sources.putIfAbsent(source.sourceId, source)
}

fun StyleInterface.getSource(sourceId: String): Source? = (this as Style).sources[sourceId]
