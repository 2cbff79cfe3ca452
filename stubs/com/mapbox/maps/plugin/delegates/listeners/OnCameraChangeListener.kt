// Stand-in for the map renderer's
// com.mapbox.maps.plugin.delegates.listeners.OnCameraChangeListener (not obtainable here).
package com.mapbox.maps.plugin.delegates.listeners

import com.mapbox.maps.extension.observable.eventdata.CameraChangedEventData

fun interface OnCameraChangeListener {
    fun onCameraChanged(eventData: CameraChangedEventData)
}
