// Stand-in for the map renderer's com.mapbox.maps.plugin.delegates.listeners.OnMapIdleListener
// (not obtainable here).
package com.mapbox.maps.plugin.delegates.listeners

import com.mapbox.maps.extension.observable.eventdata.MapIdleEventData

fun interface OnMapIdleListener {
    fun onMapIdle(eventData: MapIdleEventData)
}
