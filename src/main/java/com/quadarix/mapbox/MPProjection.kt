/*
 * Converts between screen pixels and geographic coordinates for a Mapbox map. The zoom values,
 * maximum zoom and visible region are read once at construction, so later camera moves are not
 * reflected in them. Each pixel/coordinate conversion runs on the main thread; a background caller
 * blocks until that call finishes.
 */
package com.quadarix.mapbox

import android.graphics.Point
import android.os.Looper
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.ScreenCoordinate
import com.quadarix.core.MPIProjection
import com.quadarix.core.models.MPLatLng
import com.quadarix.core.models.MPLatLngBounds
import com.quadarix.core.models.MPVisibleRegion
import com.quadarix.mapbox.converters.toMPLatLng
import com.quadarix.mapbox.converters.toPoint
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

class MPProjection internal constructor(internal val mapboxMap: MapboxMap, private val mapView: MapView) : MPIProjection {

    // Zoom offset by one relative to the Mapbox zoom
    private val zoom: Float = mapboxMap.cameraState.zoom.toFloat() + 1
    /**
     * The unshifted Mapbox camera zoom, in contrast to the one-level offset in zoom.
     */
    private val nativeZoom: Float = mapboxMap.cameraState.zoom.toFloat()
    private val maxZoom = mapboxMap.bounds.maxZoom.toFloat()
    /**
     * Computed at construction time through fromScreenLocation, so it needs a laid-out mapView to
     * give meaningful corners.
     */
    private val visibleRegion: MPVisibleRegion = computeVisibleRegion()

    /**
     * The bounds are the min/max of the four projected corners, so a rotated or tilted view still
     * gets a box around every corner; e.g. corner longitudes -1, 2, 0, 1 give west -1 and east 2.
     */
    private fun computeVisibleRegion(): MPVisibleRegion {
        val nearLeft: MPLatLng = fromScreenLocation(Point(0, 0))
        val nearRight: MPLatLng = fromScreenLocation(Point(mapView.width, 0))
        val farLeft: MPLatLng = fromScreenLocation(Point(0, mapView.height))
        val farRight: MPLatLng = fromScreenLocation(Point(mapView.width, mapView.height))

        val west = min(min(nearLeft.lng, nearRight.lng), min(farLeft.lng, farRight.lng))
        val south = min(min(nearLeft.lat, nearRight.lat), min(farLeft.lat, farRight.lat))

        val east = max(max(nearLeft.lng, nearRight.lng), max(farLeft.lng, farRight.lng))
        val north = max(max(nearLeft.lat, nearRight.lat), max(farLeft.lat, farRight.lat))

        val southWest = MPLatLng(south, west)
        val northEast = MPLatLng(north, east)

        val bounds = MPLatLngBounds(southWest, northEast)
        return MPVisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds)
    }

    override fun fromScreenLocation(point: Point): MPLatLng =

        point.let { p ->
            val screenCoordinate = ScreenCoordinate(p.x.toDouble(), p.y.toDouble())
            var mPoint: com.mapbox.geojson.Point? = null

            // Calling runBlocking(Dispatchers.Main) from the main thread itself would deadlock, so
            // the main thread calls Mapbox directly.
            if (Looper.getMainLooper().thread == Thread.currentThread()) {
                mPoint = mapboxMap.coordinateForPixel(screenCoordinate)
            } else {
                runBlocking(Dispatchers.Main) { mPoint = mapboxMap.coordinateForPixel(screenCoordinate) }
            }

            // A null result from coordinateForPixel makes the following non-null assertion throw.
            mPoint
        }!!.toMPLatLng()

    override fun getMaxZoom(): Float = maxZoom

    override fun getNativeZoom(): Float = nativeZoom

    override fun getVisibleRegion(): MPVisibleRegion = visibleRegion

    /**
     * Caps the shifted zoom at 22; e.g. Mapbox zoom 21.5 becomes 22.5, then 22.
     */
    override fun getZoom(): Float = if (zoom > 22.0f) 22.0f else zoom

    override fun toScreenLocation(latLng: MPLatLng): Point? =
        latLng.toPoint().let { p ->
            var pp : ScreenCoordinate? = null

            if (Looper.getMainLooper().thread == Thread.currentThread()) {
                pp = mapboxMap.pixelForCoordinate(p)
            } else {
                runBlocking(Dispatchers.Main) {
                    pp = mapboxMap.pixelForCoordinate(p)
                }
            }

            // A pixel of -1 on either axis is treated as no screen position, so null is returned.
            if (pp == null || pp!!.x == -1.0 || pp!!.y == -1.0)
                null
            else
                Point(pp!!.x.toInt(), pp!!.y.toInt())
        }
}
