// Stand-in for the map renderer's com.mapbox.maps.MapInitOptions (not obtainable here): what a
// MapView is created with.
package com.mapbox.maps

import android.content.Context

class MapInitOptions(
    val context: Context,
    val resourceOptions: ResourceOptions,
    val cameraOptions: CameraOptions? = null
)
