package com.quadarix.mapbox.internal

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Geometry
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.EdgeInsets
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.ScreenCoordinate
import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.layers.generated.SymbolLayer
import com.mapbox.maps.extension.style.layers.getLayer
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.generated.geoJsonSource
import com.mapbox.maps.extension.style.sources.getSource
import com.mapbox.maps.plugin.animation.MapAnimationOptions
import com.mapbox.maps.plugin.animation.flyTo
import com.mapbox.maps.plugin.gestures.addOnMapClickListener
import com.quadarix.core.MPDisplayRule
import com.quadarix.core.MPIPositionPresenter
import com.quadarix.core.MPIProjection
import com.quadarix.core.MPMapRendererConfig
import com.quadarix.core.MPPositionResultInterface
import com.quadarix.core.MPViewModel
import com.quadarix.core.models.IInfoWindowAdapter
import com.quadarix.core.models.IOnMapClickListener
import com.quadarix.core.models.MPCameraEvent
import com.quadarix.core.models.MPCameraEventListener
import com.quadarix.core.models.MPCameraPosition
import com.quadarix.core.models.MPICameraOperator
import com.quadarix.core.models.MPIMapProvider
import com.quadarix.core.models.MPIMarker
import com.quadarix.core.models.MPITileOverlay
import com.quadarix.core.models.MPLatLng
import com.quadarix.core.models.MPLatLngBounds
import com.quadarix.core.models.MPMapStyle
import com.quadarix.core.models.MPOnGroundoverlayClickListener
import com.quadarix.core.models.MPOnInfoWindowClickListener
import com.quadarix.core.models.MPOnMarkerClickListener
import com.quadarix.core.models.MPTileOverlayOptions
import com.quadarix.mapbox.MPProjection
import com.quadarix.mapbox.converters.toMPLatLng
import com.quadarix.mapbox.converters.toPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.UUID
import kotlin.math.hypot

/**
 * The MPIMapProvider on the Mapbox renderer. MapRenderer draws the view models into the style;
 * this class keeps the selection and its info window, turns taps into marker, ground overlay and
 * map clicks, moves the camera, reports camera events, keeps the tile overlays and draws the
 * route (its legs' lines and step markers) and the user's position.
 *
 * The SDK zoom is one above the Mapbox zoom (Mapbox tiles are 512 pixels), as in MPProjection.
 */
internal class MapProvider(
    private val mapboxMap: MapboxMap,
    private val mapView: MapView,
    private val context: Context,
    apiKey: String,
    useQuadaRixStyle: Boolean
) : MPIMapProvider {

    companion object {
        /**
         * The id of the empty layer that the SDK's layers are stacked above.
         */
        val placeholderLayerId: UUID = UUID.randomUUID()

        /** How far from a marker's anchor a tap still hits it, in dp. */
        private const val TOUCH_RADIUS_DP = 24.0
    }

    private val renderer = MapRenderer(mapboxMap, this)
    private val renderScope = CoroutineScope(Dispatchers.Default.limitedParallelism(1))
    private val renderLock = Mutex()
    private val cameraOperator = CameraOperator()
    private val positionPresenter = PositionPresenter()
    private val tileOverlays = ArrayList<TileOverlay>()

    @Volatile
    private var viewModels: List<MPViewModel> = emptyList()
    @Volatile
    private var rendererConfig: MPMapRendererConfig? = null

    /** The selected location's id and whether its info window is to be shown. */
    @Volatile
    private var selectedLocation: Pair<String, Boolean>? = null
    @Volatile
    private var selectedViewModel: MPViewModel? = null

    private var infoWindow: View? = null
    private var infoWindowMarker: MPIMarker? = null
    private var infoWindowAdapter: IInfoWindowAdapter? = null
    private var mapPadding = EdgeInsets(0.0, 0.0, 0.0, 0.0)

    private var mapClickListener: IOnMapClickListener? = null
    private var markerClickListener: MPOnMarkerClickListener? = null
    private var groundoverlayClickListener: MPOnGroundoverlayClickListener? = null
    private var infoWindowClickListener: MPOnInfoWindowClickListener? = null
    private var infoWindowCloseListener: MPOnInfoWindowClickListener? = null
    private var cameraEventListener: MPCameraEventListener? = null

    init {
        mapboxMap.addOnCameraChangeListener { cameraEventListener?.onCameraEvent(MPCameraEvent.ON_MOVE) }
        mapboxMap.addOnMapIdleListener { cameraEventListener?.onCameraEvent(MPCameraEvent.IDLE) }
        mapboxMap.addOnMapClickListener { onMapClick(it) }
    }

    fun getSelectedLocation(): Pair<String, Boolean>? = selectedLocation

    /**
     * Opens the info window of the selected location over its marker, when the location was
     * selected with its info window shown and the info window adapter gives a view for it. An
     * info window already open for the location is only moved.
     */
    fun showInfoWindow(id: String, iconId: String, geometry: Geometry) {
        val selected = selectedLocation ?: return
        if (selected.first != id || !selected.second || geometry !is Point) return
        mapView.post {
            if (infoWindowMarker?.id != id) {
                closeInfoWindow()
                val marker = Marker(id)
                val view = infoWindowAdapter?.infoContents(marker) ?: return@post
                view.setOnClickListener { infoWindowClickListener?.onInfoWindowClick(marker) }
                mapView.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                infoWindow = view
                infoWindowMarker = marker
            }
            val view = infoWindow ?: return@post
            val anchor = mapboxMap.pixelForCoordinate(geometry)
            // The icon is centred on the point, so the window sits above its top edge.
            val iconHeight = currentViewModels().firstOrNull { it.iconId == iconId }?.image?.height ?: 0
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            view.x = (anchor.x - view.measuredWidth / 2.0).toFloat()
            view.y = (anchor.y - iconHeight / 2.0 - view.measuredHeight).toFloat()
        }
    }

    override fun getCameraOperator(): MPICameraOperator = cameraOperator

    override fun getPositionPresenter(): MPIPositionPresenter = positionPresenter

    override fun setViewModels(viewModels: List<MPViewModel>, config: MPMapRendererConfig) {
        this.viewModels = viewModels
        rendererConfig = config
        render()
    }

    override fun addTileOverlay(options: MPTileOverlayOptions): MPITileOverlay {
        val overlay = TileOverlay(options)
        tileOverlays.add(overlay)
        tileOverlays.sortBy { it.options.zIndex }
        return overlay
    }

    /**
     * An info window open for another location, or one not to be shown, closes; the selected
     * location's info window opens once the selection is drawn.
     */
    override fun selectLocation(locationId: String, showInfoWindow: Boolean, viewModel: MPViewModel?) {
        if (infoWindowMarker?.id != locationId || !showInfoWindow) closeInfoWindow()
        selectedLocation = Pair(locationId, showInfoWindow)
        selectedViewModel = viewModel
        render()
    }

    override fun deselectLocation() {
        closeInfoWindow()
        selectedLocation = null
        selectedViewModel = null
        render()
    }

    /**
     * The venue's tile styles are drawn by its tile overlays, which TileOverlayController replaces
     * when the style changes; the base map keeps its own style.
     */
    override fun setMapStyle(mapStyle: MPMapStyle?) {}

    /**
     * The padding is kept clear when the camera fits bounds.
     */
    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        mapPadding = EdgeInsets(top.toDouble(), left.toDouble(), bottom.toDouble(), right.toDouble())
    }

    override fun setInfoWindowAdapter(adapter: IInfoWindowAdapter?) {
        infoWindowAdapter = adapter
        if (adapter == null) closeInfoWindow()
    }

    override fun setOnMapClickListener(listener: IOnMapClickListener?) {
        mapClickListener = listener
    }

    override fun setOnMarkerClickListener(listener: MPOnMarkerClickListener?) {
        markerClickListener = listener
    }

    override fun setOnGroundoverlayClickListener(listener: MPOnGroundoverlayClickListener?) {
        groundoverlayClickListener = listener
    }

    override fun setOnInfoWindowClickListener(listener: MPOnInfoWindowClickListener?) {
        infoWindowClickListener = listener
    }

    override fun setOnInfoWindowCloseListener(listener: MPOnInfoWindowClickListener?) {
        infoWindowCloseListener = listener
    }

    override fun setOnCameraEventListener(listener: MPCameraEventListener?) {
        cameraEventListener = listener
    }

    override fun setRoute(legs: List<List<MPLatLng>>?, markers: List<MPLatLng>?, markerImages: List<String>?) {
        val lines = legs.orEmpty().filter { it.size > 1 }.map { leg -> Feature.fromGeometry(LineString.fromLngLats(leg.map { it.toPoint() })) }
        // The route marker layer shows each marker's image by its imageId property.
        val points = markers.orEmpty().mapIndexed { i, marker ->
            Feature.fromGeometry(marker.toPoint()).apply { addStringProperty("imageId", markerImages!![i]) }
        }
        mapboxMap.getStyle {
            setSourceData(it, "ROUTE_ANIMATED_POLYLINE_GEOJSON_SOURCE", FeatureCollection.fromFeatures(lines).toJson())
            setSourceData(it, "MIRouteMarkerSource", FeatureCollection.fromFeatures(points).toJson())
        }
    }

    override fun clear() {
        closeInfoWindow()
        selectedLocation = null
        selectedViewModel = null
        viewModels = emptyList()
        tileOverlays.clear()
        setRoute(null, null, null)
        positionPresenter.setVisible(false)
        render()
    }

    /**
     * The view models to draw: the selected location's own view model is added when none has its
     * id (a newer one, with its live badges, is drawn as it is).
     */
    private fun currentViewModels(): List<MPViewModel> {
        val selected = selectedViewModel ?: return viewModels
        return if (viewModels.any { it.id == selected.id }) viewModels else viewModels + selected
    }

    /**
     * Renders run one at a time, in the order they were asked for. Nothing is drawn before the
     * first view models arrive with their config.
     */
    private fun render() {
        val config = rendererConfig ?: return
        val models = currentViewModels()
        renderScope.launch {
            renderLock.withLock { renderer.renderViewModels(models, config) }
        }
    }

    private fun closeInfoWindow() {
        val view = infoWindow ?: return
        val marker = infoWindowMarker
        infoWindow = null
        infoWindowMarker = null
        mapView.removeView(view)
        if (marker != null) infoWindowCloseListener?.onInfoWindowClick(marker)
    }

    /**
     * The marker or 2D model nearest the tap within the touch radius takes the click; a marker
     * click its listener leaves unconsumed, or a tap on nothing, is a click on the map.
     */
    private fun onMapClick(point: Point): Boolean {
        val tap = mapboxMap.pixelForCoordinate(point)
        val radius = TOUCH_RADIUS_DP * context.resources.displayMetrics.density
        val hit = currentViewModels()
            .filter { it.anchor != null && (it.propertyData.hasMarker() || it.propertyData.has2DModel()) }
            .map { it to distance(tap, mapboxMap.pixelForCoordinate(it.anchor.latLng.toPoint())) }
            .filter { it.second <= radius }
            .minByOrNull { it.second }
            ?.first
        if (hit != null && hit.propertyData.hasMarker()) {
            if (markerClickListener?.onMarkerClick(Marker(hit.id)) == true) return true
        } else if (hit != null) {
            groundoverlayClickListener?.let {
                it.onGroundoverlayClick(hit.id)
                return true
            }
        }
        mapClickListener?.onMapClick(point.toMPLatLng())
        return true
    }

    private fun distance(a: ScreenCoordinate, b: ScreenCoordinate): Double = hypot(a.x - b.x, a.y - b.y)

    /**
     * Replaces the GeoJSON of a source, adding the source the first time.
     */
    private fun setSourceData(style: Style, sourceId: String, json: String) {
        val source = style.getSource(sourceId)
        if (source is GeoJsonSource) {
            source.data(json)
        } else {
            style.addSource(geoJsonSource(sourceId) { data(json) })
        }
    }

    private class Marker(private val locationId: String) : MPIMarker {
        override fun getId(): String = locationId
    }

    /**
     * The camera moves at once; an animated move also reports FINISHED to its listener. Every
     * move reports MOVE_STARTED_API_ANIMATION to the camera event listener first.
     */
    private inner class CameraOperator : MPICameraOperator {

        override fun getCameraPosition(): MPCameraPosition {
            val state = mapboxMap.cameraState
            return MPCameraPosition(state.center.toMPLatLng(), (state.zoom + 1).toFloat(), state.pitch.toFloat(), state.bearing.toFloat())
        }

        override fun getProjection(): MPIProjection = MPProjection(mapboxMap, mapView)

        override fun moveCamera(position: MPCameraPosition) {
            cameraEventListener?.onCameraEvent(MPCameraEvent.MOVE_STARTED_API_ANIMATION)
            mapboxMap.setCamera(cameraOptionsOf(position))
        }

        override fun moveCamera(bounds: MPLatLngBounds, padding: Int) {
            cameraEventListener?.onCameraEvent(MPCameraEvent.MOVE_STARTED_API_ANIMATION)
            mapboxMap.setCamera(cameraOptionsOf(bounds, padding))
        }

        override fun animateCamera(position: MPCameraPosition, listener: MPCameraEventListener?) {
            fly(cameraOptionsOf(position), null, listener)
        }

        override fun animateCamera(position: MPCameraPosition, durationMs: Int, listener: MPCameraEventListener?) {
            fly(cameraOptionsOf(position), durationMs, listener)
        }

        override fun animateCamera(bounds: MPLatLngBounds, padding: Int) {
            fly(cameraOptionsOf(bounds, padding), null, null)
        }

        override fun animateCamera(bounds: MPLatLngBounds, durationMs: Int, padding: Int, listener: MPCameraEventListener?) {
            fly(cameraOptionsOf(bounds, padding), durationMs, listener)
        }

        private fun fly(options: CameraOptions, durationMs: Int?, listener: MPCameraEventListener?) {
            cameraEventListener?.onCameraEvent(MPCameraEvent.MOVE_STARTED_API_ANIMATION)
            val animation = durationMs?.let { MapAnimationOptions.Builder().duration(it.toLong()).build() }
            mapboxMap.flyTo(options, animation, listener?.let { l ->
                object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(a: Animator) {
                        l.onCameraEvent(MPCameraEvent.FINISHED)
                    }
                }
            })
        }

        /** A position without a target keeps the camera's centre. */
        private fun cameraOptionsOf(position: MPCameraPosition): CameraOptions =
            CameraOptions.Builder()
                .center(position.target?.toPoint())
                .zoom(position.zoom - 1.0)
                .bearing(position.bearing.toDouble())
                .pitch(position.tilt.toDouble())
                .build()

        private fun cameraOptionsOf(bounds: MPLatLngBounds, padding: Int): CameraOptions {
            val p = padding.toDouble()
            val insets = EdgeInsets(mapPadding.top + p, mapPadding.left + p, mapPadding.bottom + p, mapPadding.right + p)
            return mapboxMap.cameraForCoordinates(listOf(bounds.southWest.toPoint(), bounds.northEast.toPoint()), insets, null, null)
        }
    }

    /**
     * Draws the position as a point in CIRCLE_CENTER_SOURCE_ID, with the display rule's icon as
     * CIRCLE_CENTER_ICON_ID; the point is removed while hidden or without a position. A position
     * result carries no accuracy, so the accuracy circle (CIRCLE_FILL_SOURCE_ID) is not drawn.
     */
    private inner class PositionPresenter : MPIPositionPresenter {
        private var position: MPPositionResultInterface? = null
        private var visible = false

        override fun setPosition(position: MPPositionResultInterface?) {
            this.position = position
            show()
        }

        override fun setVisible(visible: Boolean) {
            this.visible = visible
            show()
        }

        override fun setMarkerOpacity(opacity: Float) {
            mapboxMap.getStyle { (it.getLayer("PositioningPoiLayer") as? SymbolLayer)?.iconOpacity(opacity.toDouble()) }
        }

        override fun updateDisplayRule(rule: MPDisplayRule?) {
            rule?.getIconAsync { icon, _ ->
                if (icon != null) mapView.post { mapboxMap.getStyle()?.addImage("CIRCLE_CENTER_ICON_ID", icon) }
            }
        }

        private fun show() {
            val point = position?.point
            val features = ArrayList<Feature>()
            if (visible && point != null) {
                features.add(Feature.fromGeometry(point.latLng.toPoint()))
            }
            val json = FeatureCollection.fromFeatures(features).toJson()
            mapView.post { mapboxMap.getStyle { setSourceData(it, "CIRCLE_CENTER_SOURCE_ID", json) } }
        }
    }

    /**
     * The renderer here draws no raster tiles, so an overlay is kept, with its options and
     * whether it is shown, until it is removed.
     */
    private inner class TileOverlay(val options: MPTileOverlayOptions) : MPITileOverlay {
        var shown = false

        override fun remove() {
            tileOverlays.remove(this)
        }

        override fun setVisible(visible: Boolean) {
            shown = visible
        }

        override fun clearTileCache() {}
    }
}
