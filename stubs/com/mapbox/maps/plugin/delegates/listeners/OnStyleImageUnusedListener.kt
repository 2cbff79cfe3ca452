// Stand-in for the map renderer's
// com.mapbox.maps.plugin.delegates.listeners.OnStyleImageUnusedListener (not obtainable here).
package com.mapbox.maps.plugin.delegates.listeners

import com.mapbox.maps.extension.observable.eventdata.StyleImageUnusedEventData

fun interface OnStyleImageUnusedListener {
    fun onStyleImageUnused(eventData: StyleImageUnusedEventData)
}
