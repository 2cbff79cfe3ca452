/*
 * Drops an image the style reports unused only when its id was tracked in loadingImageIds,
 * checking and removing under imageLock.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.observable.eventdata.StyleImageUnusedEventData

internal class StyleImageUnusedHandler(
    private val renderer: MapRenderer,
    private val data: StyleImageUnusedEventData
) {
    fun run() {
        synchronized(renderer.imageLock) {
            if (renderer.loadingImageIds.remove(data.id)) {
                renderer.mapboxMap.getStyle()?.removeStyleImage(data.id)
            }
        }
    }
}
