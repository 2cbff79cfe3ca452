// Stand-in for the map renderer's com.mapbox.maps.MapboxMap (not obtainable here). It holds the
// camera and a style that is loaded from the start and empty (there is no base map), keeps what
// is added to that style, answers source queries from the GeoJSON its sources hold, and converts
// between coordinates and view pixels with a Web Mercator projection of 512-pixel tiles centred on
// the camera. Bearing and pitch are kept but do not turn or tilt the projection. Nothing is drawn:
// a camera change is applied at once and reported to the camera listeners, then to the idle
// listeners from the view's message queue; taps on the MapView reach the click listeners.
package com.mapbox.maps

import com.google.gson.JsonParser
import com.mapbox.bindgen.Expected
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.maps.extension.observable.eventdata.CameraChangedEventData
import com.mapbox.maps.extension.observable.eventdata.MapIdleEventData
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.plugin.delegates.listeners.OnCameraChangeListener
import com.mapbox.maps.plugin.delegates.listeners.OnMapIdleListener
import com.mapbox.maps.plugin.delegates.listeners.OnStyleImageUnusedListener
import com.mapbox.maps.plugin.gestures.OnMapClickListener
import android.view.View
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

class MapboxMap internal constructor(private val view: View, cameraOptions: CameraOptions?) {
    private val style = Style()
    private var center: Point = Point.fromLngLat(0.0, 0.0)
    private var zoom = 0.0
    private var bearing = 0.0
    private var pitch = 0.0
    private val cameraChangeListeners = ArrayList<OnCameraChangeListener>()
    private val idleListeners = ArrayList<OnMapIdleListener>()
    internal val clickListeners = ArrayList<OnMapClickListener>()

    val cameraState: CameraState
        get() = CameraState(center, zoom, bearing, pitch)

    val bounds: CameraBounds = CameraBounds(0.0, 22.0)

    init {
        cameraOptions?.let { setCamera(it) }
    }

    fun getStyle(onStyleLoaded: Style.OnStyleLoaded) {
        onStyleLoaded.onStyleLoaded(style)
    }

    fun getStyle(): Style? = style

    /** Nothing is drawn here, so no image is ever reported unused and the listener is not kept. */
    fun addOnStyleImageUnusedListener(listener: OnStyleImageUnusedListener) {}

    /** Applies the values the options carry; the zoom is held to the camera bounds. */
    fun setCamera(cameraOptions: CameraOptions) {
        cameraOptions.center?.let { center = it }
        cameraOptions.zoom?.let { zoom = it.coerceIn(bounds.minZoom, bounds.maxZoom) }
        cameraOptions.bearing?.let { bearing = it }
        cameraOptions.pitch?.let { pitch = it }
        cameraChangeListeners.toList().forEach { it.onCameraChanged(CameraChangedEventData()) }
        view.post { idleListeners.toList().forEach { it.onMapIdle(MapIdleEventData()) } }
    }

    fun addOnCameraChangeListener(listener: OnCameraChangeListener) {
        cameraChangeListeners.add(listener)
    }

    fun addOnMapIdleListener(listener: OnMapIdleListener) {
        idleListeners.add(listener)
    }

    /**
     * The camera that shows all the coordinates inside the view less the padding: the largest
     * zoom (within the camera bounds) at which they fit, centred in the padded area.
     */
    fun cameraForCoordinates(coordinates: List<Point>, padding: EdgeInsets, bearing: Double?, pitch: Double?): CameraOptions {
        val xs = coordinates.map { mercatorX(it.longitude()) }
        val ys = coordinates.map { mercatorY(it.latitude()) }
        val width = (view.width - padding.left - padding.right).coerceAtLeast(1.0)
        val height = (view.height - padding.top - padding.bottom).coerceAtLeast(1.0)
        val tile = 512.0 * view.resources.displayMetrics.density
        val fitZoom = log2(min(width / ((xs.max() - xs.min()) * tile), height / ((ys.max() - ys.min()) * tile)))
        val zoom = fitZoom.coerceIn(bounds.minZoom, bounds.maxZoom)
        val size = tile * 2.0.pow(zoom)
        val x = (xs.max() + xs.min()) / 2.0 - (padding.left - padding.right) / 2.0 / size
        val y = (ys.max() + ys.min()) / 2.0 - (padding.top - padding.bottom) / 2.0 / size
        return CameraOptions.Builder()
            .center(Point.fromLngLat(x * 360.0 - 180.0, latitudeOf(y)))
            .zoom(zoom)
            .bearing(bearing)
            .pitch(pitch)
            .build()
    }

    /** A tap at the pixel, handed to the click listeners until one handles it. */
    internal fun onTap(pixel: ScreenCoordinate) {
        val point = coordinateForPixel(pixel)
        clickListeners.toList().firstOrNull { it.onMapClick(point) }
    }

    /**
     * Calls back at once with the features of the GeoJSON source that match the filter. The
     * source layer ids are not used: a GeoJSON source has no layers of its own.
     */
    fun querySourceFeatures(sourceId: String, options: SourceQueryOptions, callback: QueryFeaturesCallback) {
        val source = style.sources[sourceId] as? GeoJsonSource
        if (source == null) {
            callback.run(Expected("Source $sourceId is not in the style", null))
            return
        }
        val matching = featuresOf(source.json)
            .filter { options.filter.evaluate(it) == true }
            .map { QueriedFeature(it) }
        callback.run(Expected(null, matching))
    }

    /** The features the GeoJSON holds; a null entry of a collection is no feature. */
    private fun featuresOf(json: String?): List<Feature> {
        if (json == null) return emptyList()
        val type = JsonParser.parseString(json).asJsonObject.get("type")?.asString
        return if (type == "FeatureCollection") FeatureCollection.fromJson(json).features().orEmpty().filterNotNull()
        else listOf(Feature.fromJson(json))
    }

    fun pixelForCoordinate(coordinate: Point): ScreenCoordinate {
        val size = worldSize()
        return ScreenCoordinate(
            mercatorX(coordinate.longitude()) * size - mercatorX(center.longitude()) * size + view.width / 2.0,
            mercatorY(coordinate.latitude()) * size - mercatorY(center.latitude()) * size + view.height / 2.0
        )
    }

    fun coordinateForPixel(pixel: ScreenCoordinate): Point {
        val size = worldSize()
        val x = mercatorX(center.longitude()) + (pixel.x - view.width / 2.0) / size
        val y = mercatorY(center.latitude()) + (pixel.y - view.height / 2.0) / size
        return Point.fromLngLat(x * 360.0 - 180.0, latitudeOf(y))
    }

    private fun latitudeOf(mercatorY: Double): Double = Math.toDegrees(2.0 * atan(exp(PI * (1.0 - 2.0 * mercatorY))) - PI / 2.0)

    /** The width of the whole world in view pixels at the current zoom. */
    private fun worldSize(): Double = 512.0 * view.resources.displayMetrics.density * 2.0.pow(zoom)

    /** 0 at longitude -180 to 1 at 180. */
    private fun mercatorX(longitude: Double): Double = (longitude + 180.0) / 360.0

    /** 0 at the north edge of the Web Mercator square to 1 at its south edge. */
    private fun mercatorY(latitude: Double): Double {
        val s = sin(Math.toRadians(latitude.coerceIn(-MAX_LATITUDE, MAX_LATITUDE)))
        return 0.5 - ln((1.0 + s) / (1.0 - s)) / (4.0 * PI)
    }

    private companion object {
        const val MAX_LATITUDE = 85.051128779807
    }
}
