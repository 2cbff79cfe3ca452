// Stand-in for the map renderer's com.mapbox.maps.MapboxLogger (not obtainable here): writes to
// the Android log.
package com.mapbox.maps

import android.util.Log

object MapboxLogger {
    @JvmStatic
    fun logW(tag: String, message: String) {
        Log.w(tag, message)
    }
}
