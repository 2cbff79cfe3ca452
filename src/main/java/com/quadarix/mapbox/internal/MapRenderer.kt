/*
 * Keeps a Mapbox style's indoor layers in step with a list of view models. Once the style loads,
 * construction adds a fixed stack of layers. Each renderViewModels call turns the models into
 * GeoJSON features for the main, wall and extrusion sources, hands that data to the style on
 * mainDispatcher, syncs the style images and then refreshes the selection overlay. Layers read
 * feature properties by name (fillColor, strokeWidth, sortKey, iconId, model2DScale, height,
 * color, type), so the keys written while building features must match the get expressions in
 * addLayers. renderSelectedLocation depends on the rendererConfig stored by an earlier
 * renderViewModels call.
 */
package com.quadarix.mapbox.internal

import android.content.res.Resources
import android.graphics.Color
import com.google.gson.Gson
import com.mapbox.bindgen.Expected
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.maps.MapboxLogger
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.QueriedFeature
import com.mapbox.maps.SourceQueryOptions
import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.StyleInterface
import com.mapbox.maps.extension.style.expressions.dsl.generated.eq
import com.mapbox.maps.extension.style.expressions.dsl.generated.get
import com.mapbox.maps.extension.style.expressions.dsl.generated.interpolate
import com.mapbox.maps.extension.style.expressions.dsl.generated.literal
import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.layers.addLayer
import com.mapbox.maps.extension.style.layers.addLayerAbove
import com.mapbox.maps.extension.style.layers.generated.CircleLayer
import com.mapbox.maps.extension.style.layers.generated.FillExtrusionLayer
import com.mapbox.maps.extension.style.layers.generated.FillLayer
import com.mapbox.maps.extension.style.layers.generated.LineLayer
import com.mapbox.maps.extension.style.layers.generated.SymbolLayer
import com.mapbox.maps.extension.style.layers.getLayer
import com.mapbox.maps.extension.style.layers.properties.generated.CirclePitchAlignment
import com.mapbox.maps.extension.style.layers.properties.generated.CirclePitchScale
import com.mapbox.maps.extension.style.layers.properties.generated.IconAnchor
import com.mapbox.maps.extension.style.layers.properties.generated.IconPitchAlignment
import com.mapbox.maps.extension.style.layers.properties.generated.IconRotationAlignment
import com.mapbox.maps.extension.style.layers.properties.generated.LineCap
import com.mapbox.maps.extension.style.layers.properties.generated.LineJoin
import com.mapbox.maps.extension.style.layers.properties.generated.TextJustify
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.generated.geoJsonSource
import com.mapbox.maps.extension.style.sources.getSource
import com.quadarix.core.MPCollisionHandling
import com.quadarix.core.MPDebugLog
import com.quadarix.core.MPGeometry
import com.quadarix.core.MPMapRendererConfig
import com.quadarix.core.MPMultiPolygonGeometry
import com.quadarix.core.MPPolygonGeometry
import com.quadarix.core.MPViewModel
import com.quadarix.core.QuadaRix
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * Builds and updates the indoor Mapbox layers, sources and style images from QuadaRix view
 * models. The dispatchers can be injected; style work runs on mainDispatcher and polygon
 * conversion on defaultDispatcher.
 */
internal class MapRenderer(
    private val mMap: MapboxMap,
    private val mProvider: MapProvider,
    private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
) {
    /**
     * Image ids already added, or being added, to the style. updateImages and the unused-image
     * listener both use this set, so every read or write goes through imageLock.
     */
    private var loadingImageIds: HashSet<String> = HashSet()
    private val imageLock = Any()
    /**
     * Created once in addLayers and reused afterwards. updateSelectionStyle restyles these same
     * instances and re-adds them to the style after removal. Both stay null until the style has
     * loaded.
     */
    private var selectionFillLayer: FillLayer? = null
    private var selectionLineLayer: LineLayer? = null

    /**
     * The combined marker/model and polygon features last sent to MIGeoJsonSource; null until the
     * first renderViewModels call.
     */
    internal var mCurrentFeatureCollection: FeatureCollection? = null

    /**
     * Set by renderViewModels; renderSelectedLocation returns without doing anything while this is
     * null.
     */
    private var rendererConfig: MPMapRendererConfig? = null

    init {
        // The callback runs addLayers once the style is available. The layers name source ids that
        // are only created later by the render calls.
        mMap.getStyle {
            addLayers(style = it)
        }
        // When Mapbox reports an image as unused, it is removed from the style on mainDispatcher
        // and its id is dropped from loadingImageIds. A later updateImages then adds it again if a
        // model still needs it.
        mMap.addOnStyleImageUnusedListener {
            CoroutineScope(mainDispatcher).launch {
                mMap.getStyle()?.removeStyleImage(it.id)
                synchronized(imageLock) { loadingImageIds.remove(it.id) }
            }
        }
    }

    private companion object {
        @Deprecated("")
        const val zoom22Scale = (1.0 / (1L shl 22))

        /**
         * Returns null for a null hex color, so callers leave the layer color as it is. Otherwise
         * it keeps the parsed RGB and replaces the alpha. Opacity 0.5 gives round(127.5) = 128
         * (0x80), so "#FF0000" becomes 0x80FF0000. A null opacity means fully opaque (0xFF). A
         * string Color.parseColor cannot read makes it throw.
         */
        fun toArgbColor(hexColor: String?, opacity: Float?): Int? {
            return if (hexColor == null) {
                null
            } else {
                // Android color ints carry the alpha component in the top byte
                val alpha = opacity?.let { (it * 255).roundToInt() } ?: 0xFF
                // The infix and/or run left to right, so the parsed alpha is masked off first and
                // the new alpha is then ORed into bits 24–31.
                Color.parseColor(hexColor) and 0x00FFFFFF or (alpha shl 24)
            }
        }
    }


    /**
     * The existence check uses the new layer's own id, not the anchor id, so running addLayers
     * again on the same style adds no duplicates.
     */
    private fun addLayerAboveIfAbsent(
        style: StyleInterface,
        layer: Layer,
        layerId: String
    ) {
        if (!style.styleLayerExists(layer.layerId)) {
            style.addLayerAbove(layer, layerId)
        }
    }

    /**
     * Only models with a marker, 3D model or 2D model become point features. The whole view model
     * is serialized with Gson and parsed back as a Feature, so its JSON form must be valid GeoJSON
     * Feature JSON. Every other model yields null.
     */
    private fun createFeatureFromViewModel(viewModel: MPViewModel): Feature? {
        if (viewModel.propertyData.hasMarker() ||
            viewModel.propertyData.has3DModel() ||
            viewModel.propertyData.has2DModel()
        ) {
            val viewModelGeoJSON = Gson().toJson(viewModel)
            return Feature.fromJson(viewModelGeoJSON)
        }
        return null
    }

    /**
     * Only visible polygon or multipolygon geometries qualify. The display values are copied into
     * feature properties that areaFillLayer and areaLineLayer read per feature.
     */
    private fun createPolygonFeatureFromViewModel(viewModel: MPViewModel): Feature? {
        if (viewModel.propertyData.isPolygonVisible && (viewModel.geometry is MPPolygonGeometry || viewModel.geometry is MPMultiPolygonGeometry)) {
            val f = viewModel.geometry.toGeoJSONFeature()
            val feature = Feature.fromJson(f)
            feature.addStringProperty("fillColor", viewModel.propertyData.fillColor)
            feature.addNumberProperty("fillOpacity", viewModel.propertyData.fillOpacity)
            feature.addStringProperty("strokeColor", viewModel.propertyData.strokeColor)
            feature.addNumberProperty("strokeOpacity", viewModel.propertyData.strokeOpacity)
            // The pixel width is divided by the screen density. For example, a strokeWidth of 4 on
            // a density-2.0 screen is stored as 2.0.
            feature.addNumberProperty(
                "strokeWidth",
                viewModel.propertyData.strokeWidth / Resources.getSystem().displayMetrics.density
            )
            // Read by areaLineLayer's lineSortKey and by the symbolSortKey of the symbol layers
            // that use MIGeoJsonSource.
            feature.addNumberProperty("sortKey", viewModel.propertyData.sortKey)
            return feature
        }
        return null
    }

    /**
     * Removes both selection layers from the style but keeps the layer objects, so
     * updateSelectionStyle can add them back. It expects selectionLineLayer to be set whenever
     * selectionFillLayer is, which addLayers ensures by creating both together.
     */
    private fun removeSelectionLayers(style: Style) {
        selectionFillLayer?.let {
            style.removeStyleLayer(it.layerId)
            style.removeStyleLayer(selectionLineLayer!!.layerId)
        }
    }

    /**
     * Used when the selected location has no single-polygon geometry. It takes the selection
     * layers out of the style so no stale outline stays visible.
     */
    private fun clearSelectionLayers(style: Style) {
        selectionFillLayer?.let {
            style.removeStyleLayer(it.layerId)
            style.removeStyleLayer(selectionLineLayer!!.layerId)
        }
    }

    /**
     * Shows the selected location's polygon in the selection layers and opens the info window
     * of the selected POI.
     */
    internal suspend fun renderSelectedLocation(shouldSelectedLocationBeRendered: Boolean) {
        // The selection colors and stroke width come from this config, so nothing is drawn before
        // renderViewModels has run once.
        val rendererConfig = rendererConfig ?: return

        // If the selected location is not among the rendered models, the selection layers are
        // removed and the info-window query is skipped.
        if (shouldSelectedLocationBeRendered.not()) {
            mMap.getStyle {
                removeSelectionLayers(it)
            }
            return
        }

        val selectedLocation =
            mProvider.getSelectedLocation()

        // The first element of the selected-location pair is the id passed to the lookup; a null
        // selection gives no location here.
        val location = QuadaRix.getLocationById(selectedLocation?.first)
        // Only a single MPPolygonGeometry is drawn as the selection. A missing location or any
        // other geometry type, including a multipolygon, clears the selection layers.
        if (location == null || location.geometry !is MPPolygonGeometry) {
            mMap.getStyle {
                clearSelectionLayers(it)
            }
        } else {
            val geometry = (location.geometry as MPPolygonGeometry)
            val polygonJsonConverted: String
            // The GeoJSON conversion runs on defaultDispatcher, away from the thread that touches
            // the style.
            withContext(defaultDispatcher) {
                polygonJsonConverted = geometry.toGeoJSONFeature()
            }

            mMap.getStyle {
                updateSelectionStyle(
                    rendererConfig,
                    polygonJsonConverted,
                    it
                )
            }
        }

        // Runs on both branches above. It asks the POI layer's source for the feature whose id
        // equals the current selection, and onFeaturesQueried opens an info window for the first
        // match. The selection is read again here rather than reused from above.
        mMap.querySourceFeatures(
            "MIGeoJsonSource",
            SourceQueryOptions(
                listOf("poiLayer"),
                eq {
                    id()
                    literal(mProvider.getSelectedLocation()?.first ?: "")
                }
            )
        ) {
            onFeaturesQueried(it)
        }
    }

    /**
     * Order of steps: store the config, build the features, push the wall and extrusion sources,
     * sync the images, then update MIGeoJsonSource, collision handling and the selection. Images
     * are synced before the main source gets new data, so features that name new icon ids find
     * those images already in the style.
     */
    suspend fun renderViewModels(
        locationViewModels: List<MPViewModel>,
        rendererConfig: MPMapRendererConfig
    ) {
        this@MapRenderer.rendererConfig = rendererConfig

        // Marker/model features come first, then polygon features. Models that produce no feature
        // of a kind leave a null entry in this list.
        val features = ArrayList<Feature?>()
        // Each model is converted in its own async; awaitAll returns the results in input order.
        val markerAndModelFeatures = runBlocking {
            locationViewModels.map { async { createFeatureFromViewModel(it) } }.awaitAll()
        }
        features.addAll(markerAndModelFeatures)
        val polygonFeatures = runBlocking {
            locationViewModels.map { async { createPolygonFeatureFromViewModel(it) } }.awaitAll()
        }
        features.addAll(polygonFeatures)

        // Each model whose wall geometry is a polygon or multipolygon becomes one feature. Its
        // type "wall" matches the filter on wallLayer, and its height and color feed the
        // fill-extrusion paint.
        val wallsJsonFeatures = ArrayList<Feature?>()
        for (locationViewModel in locationViewModels) {

            val geometry: MPGeometry? =
                locationViewModel.propertyData.wallGeometry

            val feature = when (geometry) {
                is MPPolygonGeometry, is MPMultiPolygonGeometry -> {
                    val f = (geometry as MPGeometry).toGeoJSONFeature()
                    val feature = Feature.fromJson(f)
                    feature.addNumberProperty(
                        "height",
                        locationViewModel.propertyData.wallHeight
                    )
                    feature.addStringProperty("color", locationViewModel.propertyData.wallColor)
                    feature.addStringProperty("type", "wall")
                    feature
                }
                else -> null
            }
            if (feature != null) {
                wallsJsonFeatures.add(feature)
            }
        }
        // Serialized to a string here, so the main-thread step only hands ready JSON to the
        // source.
        val wallsCollection =
            FeatureCollection
                .fromFeatures(wallsJsonFeatures)
                .toJson()

        // Built the same way as the walls but from the extrusion fields, tagged "extrusion" to
        // pass extrusionLayer's filter.
        val extrusionJsonFeatures = ArrayList<Feature?>()
        for (locationViewModel in locationViewModels) {
            val geometry: MPGeometry? =
                locationViewModel.propertyData.extrusionGeometry

            val feature = when (geometry) {
                is MPPolygonGeometry, is MPMultiPolygonGeometry -> {
                    val f = (geometry as MPGeometry).toGeoJSONFeature()
                    val feature = Feature.fromJson(f)
                    feature.addNumberProperty(
                        "height",
                        locationViewModel.propertyData.extrusionHeight
                    )
                    feature.addStringProperty(
                        "color",
                        locationViewModel.propertyData.extrusionColor
                    )
                    feature.addStringProperty("type", "extrusion")
                    feature
                }
                else -> null
            }
            if (feature != null) {
                extrusionJsonFeatures.add(feature)
            }
        }
        val extrusionCollection =
            FeatureCollection
                .fromFeatures(extrusionJsonFeatures)
                .toJson()

        withContext(mainDispatcher) {
            mMap.getStyle {
                applyStyleSources(
                    wallsCollection,
                    extrusionCollection,
                    rendererConfig,
                    style = it
                )
            }
        }

        updateImages(locationViewModels)

        // Decided before the source update. If the selected id is "a" and no model has id "a",
        // renderSelectedLocation removes the selection layers instead of redrawing them.
        val shouldSelectedLocationBeRendered = locationViewModels.any {
            it.id == mProvider.getSelectedLocation()?.first
        }
        mCurrentFeatureCollection = FeatureCollection.fromFeatures(features)
        val jsonArray = mCurrentFeatureCollection!!.toJson()

        withContext(mainDispatcher) {
            mMap.getStyle {
                // Reapplied on every render, because the POI layer's collision flags follow
                // whichever config was passed in last.
                applyCollisionHandling(rendererConfig, it)
                val sourceId = "MIGeoJsonSource"
                val dataSourceFromStyle =
                    it.getSource(sourceId)

                // A missing source, or one under this id that is not a GeoJsonSource, leads to a
                // warning and a new source built with the data. Otherwise the existing source's
                // data is replaced in place.
                if (dataSourceFromStyle !is GeoJsonSource) {
                    MapboxLogger.logW(
                        "StyleSourcePlugin",
                        "Given sourceId = $sourceId is not requested type in getSourceAs."
                    )
                    val newSource = geoJsonSource(sourceId) {
                        data(jsonArray)
                    }
                    it.addSource(newSource)
                } else {
                    dataSourceFromStyle.data(jsonArray)
                }
            }
            // Runs on mainDispatcher after the main source has been handed its new data.
            renderSelectedLocation(shouldSelectedLocationBeRendered)
        }
    }

    /**
     * Mapbox's iconOptional lets a label show without its icon when only the icon collides, and
     * textOptional does the reverse. The allow-overlap flags turn collision checks off entirely.
     */
    private fun applyCollisionHandling(
        config: MPMapRendererConfig,
        style: Style
    ) {
        // Mapbox dynamically decides which icons/labels it can display so they
        // don't overlap. We tweak the layer to reflect the configured collision handling.
        val poiLayer = style.getLayer("poiLayer") as SymbolLayer?
        if (poiLayer != null) {
            // Debug render-all overrides the configured mode and lets every icon and label
            // overlap.
            if (!MPDebugLog.isRenderAll()) {
                when (config.collisionHandling) {
                    // Only the overlap flags change here; the optional flags keep whatever an
                    // earlier mode set.
                    MPCollisionHandling.ALLOW_OVERLAP -> {
                        poiLayer.iconAllowOverlap(true)
                        poiLayer.textAllowOverlap(true)
                    }

                    // Neither part is optional and neither may overlap, so a colliding POI is
                    // hidden with both its icon and label.
                    MPCollisionHandling.REMOVE_ICON_AND_LABEL -> {
                        poiLayer.iconOptional(false)
                        poiLayer.textOptional(false)
                        poiLayer.iconAllowOverlap(false)
                        poiLayer.textAllowOverlap(false)
                    }

                    // A POI whose label collides still shows its icon without the label.
                    MPCollisionHandling.REMOVE_LABEL_FIRST -> {
                        poiLayer.iconOptional(false)
                        poiLayer.textOptional(true)
                        poiLayer.iconAllowOverlap(false)
                        poiLayer.textAllowOverlap(false)
                    }

                    // A POI whose icon collides still shows its label without the icon.
                    MPCollisionHandling.REMOVE_ICON_FIRST -> {
                        poiLayer.iconOptional(true)
                        poiLayer.textOptional(false)
                        poiLayer.iconAllowOverlap(false)
                        poiLayer.textAllowOverlap(false)
                    }
                }
            } else {
                poiLayer.iconAllowOverlap(true)
                poiLayer.textAllowOverlap(true)
            }
        }
    }

    /**
     * Creates or refills wallSource and extrusionSource, then sets the opacity of the two
     * fill-extrusion layers from the config. A layer not yet in the style is skipped. The casts
     * rely on these ids belonging to the FillExtrusionLayers that addLayers creates.
     */
    private fun applyStyleSources(
        wallsCollection: String,
        extrusionCollection: String,
        rendererConfig: MPMapRendererConfig,
        style: Style
    ) {
        val wallSrc = style.getSource("wallSource")

        if (wallSrc !is GeoJsonSource) {
            val sourceId = "wallSource"
            MapboxLogger.logW(
                "StyleSourcePlugin",
                "Given sourceId = $sourceId is not requested type in getSourceAs."
            )
            val newSource = geoJsonSource(sourceId) {
                data(wallsCollection)
            }
            style.addSource(newSource)
        } else {
            wallSrc.data(wallsCollection)
        }

        val extrusionSrc =
            style.getSource("extrusionSource")

        if (extrusionSrc !is GeoJsonSource) {
            val sourceId = "extrusionSource"
            MapboxLogger.logW(
                "StyleSourcePlugin",
                "Given sourceId = $sourceId is not requested type in getSourceAs."
            )
            val newSource = geoJsonSource(sourceId) {
                data(extrusionCollection)
            }
            style.addSource(newSource)
        } else {
            extrusionSrc.data(extrusionCollection)
        }

        // Opacity is set on the whole layer, so every wall shares rendererConfig.wallOpacity
        // whatever its per-feature color.
        val wallLayer = style.getLayer("wallLayer")
        wallLayer?.let {
            (it as FillExtrusionLayer).fillExtrusionOpacity(rendererConfig.wallOpacity.toDouble())
        }

        val extrusionLayer =
            style.getLayer(
                "extrusionLayer"
            )
        extrusionLayer?.let {
            (it as FillExtrusionLayer).fillExtrusionOpacity(rendererConfig.extrusionOpacity.toDouble())
        }
    }

    /**
     * Builds the layer stack from bottom to top: placeholder, area fill, area line, selection fill
     * and line, 2D models, extrusions, walls, animated route, POIs, route markers, positioning
     * circle and positioning icon. Each layer is placed above the previous one by id, so this
     * order matters: an anchor must exist before a layer is added above it. Every add is skipped
     * when a layer with that id is already present.
     */
    private fun addLayers(style: Style) {
        // addLayer without a position puts this layer on top of the layers already in the style.
        // Every later layer is stacked above it.
        val placeholderLayer = LineLayer(MapProvider.placeholderLayerId.toString(), "notImportant")
        if (!style.styleLayerExists(placeholderLayer.layerId)) {
            style.addLayer(placeholderLayer)
        }

        // Areas
        val areaFillLayer = FillLayer("areaFillLayer", "MIGeoJsonSource")
        // Fill color and opacity are read from each feature's properties as written by
        // createPolygonFeatureFromViewModel.
        areaFillLayer.fillColor(
            get {
                literal("fillColor")
            }
        )
        areaFillLayer.fillOpacity(
            get {
                literal("fillOpacity")
            }
        )
        if (!style.styleLayerExists(areaFillLayer.layerId)) {
            style.addLayer(areaFillLayer)
        }

        val areaLineLayer = LineLayer("areaLineLayer", "MIGeoJsonSource")
        areaLineLayer.lineColor(
            get {
                literal("strokeColor")
            }
        )
        areaLineLayer.lineWidth(
            get {
                literal("strokeWidth")
            }
        )
        areaLineLayer.lineOpacity(
            get {
                literal("strokeOpacity")
            }
        )
        // Controls which outline is drawn over another where area outlines overlap within this
        // layer.
        areaLineLayer.lineSortKey(
            get {
                literal("sortKey")
            }
        )
        areaLineLayer.lineJoin(LineJoin.ROUND)
        if (!style.styleLayerExists(areaLineLayer.layerId)) {
            style.addLayerAbove(areaLineLayer, "areaFillLayer")
        }

        // Selection
        selectionFillLayer =
            FillLayer("selectedFillLayer", "selectionGeoJsonSource")
        // No paint is set here. updateSelectionStyle applies the fill and line colors and the
        // width from the selection display rule.
        addLayerAboveIfAbsent(style, selectionFillLayer!!, "areaLineLayer")

        selectionLineLayer =
            LineLayer("selectedLineLayer", "selectionGeoJsonSource")
        addLayerAboveIfAbsent(style, selectionLineLayer!!, "selectedFillLayer")

        // Draws each 2D model image, rotated by model2DBearing and lying flat on the map plane,
        // with overlap and placement checks off so models are always shown.
        val model2DLayer = SymbolLayer("model2DLayer", "MIGeoJsonSource")
        model2DLayer.iconImage(Expression.image {
            get {
                literal("model2DImageId")
            }
        }
        )
        model2DLayer.iconOptional(false)
        model2DLayer.iconIgnorePlacement(true)
        model2DLayer.symbolSortKey(
            get {
                literal("sortKey")
            }
        )
        model2DLayer.iconAllowOverlap(true)
        model2DLayer.iconRotate(
            get {
                literal("model2DBearing")
            }
        )
        model2DLayer.iconRotationAlignment(IconRotationAlignment.MAP)
        // Exponential base 2 grows from 0 at zoom 0 to model2DScale at zoom 22. The size doubles
        // with each zoom level near the top, so at zoom 21 it is about half of model2DScale, since
        // (2^21 − 1)/(2^22 − 1) ≈ 0.5.
        model2DLayer.iconSize(
            interpolate {
                exponential {
                    literal(2.0)
                }
                zoom()
                stop {
                    literal(0.0)
                    literal(0.0)
                }
                stop {
                    literal(22.0)
                    get {
                        literal("model2DScale")
                    }
                }
            }
        )
        model2DLayer.iconOpacity(1.0)
        model2DLayer.iconPitchAlignment(IconPitchAlignment.MAP)
        if (!style.styleLayerExists(model2DLayer.layerId)) {
            style.addLayerAbove(model2DLayer, "selectedLineLayer")
        }

        // Renders extrusion
        val extrusionLayer = FillExtrusionLayer("extrusionLayer", "extrusionSource")
        // Only features tagged "extrusion" in renderViewModels pass this filter.
        extrusionLayer.filter(
            Expression.eq(
                get("type"),
                literal("extrusion")
            )
        )
        // Color and height are read per feature from the properties set when the extrusion
        // collection is built.
        extrusionLayer.fillExtrusionColor(get {
            literal("color")
        })
        extrusionLayer.fillExtrusionHeight(get {
            literal("height")
        })

        if (!style.styleLayerExists(extrusionLayer.layerId)) {
            style.addLayerAbove(extrusionLayer, "model2DLayer")
        }

        // Renders wall
        val wallsLayer = FillExtrusionLayer("wallLayer", "wallSource")
        // Only features tagged "wall" pass this filter; color and height come from wallColor and
        // wallHeight.
        wallsLayer.filter(
            Expression.eq(
                get("type"),
                literal("wall")
            )
        )

        wallsLayer.fillExtrusionColor(
            get {
                literal("color")
            }
        )
        wallsLayer.fillExtrusionHeight(
            get {
                literal("height")
            }
        )

        if (!style.styleLayerExists(wallsLayer.layerId)) {
            style.addLayerAbove(wallsLayer, "extrusionLayer")
        }

        // Renders animated route
        val animatedRouteLayer = LineLayer("animatedRouteLayer", "ROUTE_ANIMATED_POLYLINE_GEOJSON_SOURCE")
        // Draws from ROUTE_ANIMATED_POLYLINE_GEOJSON_SOURCE, which this class never fills; only
        // the line shape is fixed here.
        animatedRouteLayer.lineWidth(5.0)
        animatedRouteLayer.lineJoin(LineJoin.ROUND)
        animatedRouteLayer.lineCap(LineCap.ROUND)

        if (!style.styleLayerExists(animatedRouteLayer.layerId)) {
            style.addLayerAbove(animatedRouteLayer, "wallLayer")
        }

        // POIs
        val poiLayer = SymbolLayer("poiLayer", "MIGeoJsonSource")
        // Icon, opacity, label, sort key and label anchor all come from feature properties. The
        // collision flags are set later by applyCollisionHandling.
        poiLayer.iconImage(Expression.image {
            get {
                literal("iconId")
            }
        }
        )
        poiLayer.iconOpacity(
            get {
                literal("iconOpacity")
            }
        )
        poiLayer.textField(get {
            literal("label")
        })
        poiLayer.textSize(10.0)
        poiLayer.symbolSortKey(
            get {
                literal("sortKey")
            }
        )
        poiLayer.textMaxWidth(99999999.0)
        poiLayer.textAnchor(
            get {
                literal("labelAnchor")
            }
        )
        poiLayer.textJustify(TextJustify.LEFT)
        // Labels anchored at "center" get no offset. Any other labelAnchor value moves the text by
        // [1, 0] in ems.
        poiLayer.textOffset(
            Expression.match(
                get("labelAnchor"),
                literal("center"),
                literal(listOf(0.0, 0.0)),
                literal(listOf(1.0, 0.0))
            )
        )

        // Placed above the route line so POI icons and labels draw over the route.
        if (!style.styleLayerExists(poiLayer.layerId)) {
            style.addLayerAbove(poiLayer, "animatedRouteLayer")
        }

        // Route markers
        val animatedMarkerLayer = SymbolLayer("routeMarkerLayer", "MIRouteMarkerSource")
        // Route markers read their image from the imageId property, are anchored at the icon's
        // left edge and are always shown even where they overlap.
        animatedMarkerLayer.iconImage(Expression.image {
            get {
                literal("imageId")
            }
        }
        )
        animatedMarkerLayer.iconOptional(false)
        animatedMarkerLayer.iconAnchor(IconAnchor.LEFT)
        animatedMarkerLayer.iconAllowOverlap(true)

        if (!style.styleLayerExists(animatedMarkerLayer.layerId)) {
            style.addLayerAbove(animatedMarkerLayer, "poiLayer")
        }

        // shows the locations positioning circle fill
        val locationCircleFillLayer = CircleLayer("PositioningCircleLayer", "CIRCLE_FILL_SOURCE_ID")
        // Sets the circle radius, scaled with the zoom level
        locationCircleFillLayer.circleRadius(
            interpolate {
                // Uses the same exponential base-2 curve as the 2D model size, reaching each
                // feature's radius property at zoom 22.
                exponential {
                    literal(2.0)
                }
                zoom()
                stop {
                    literal(0.0)
                    literal(0.0)
                }
                stop {
                    literal(22.0)
                    get {
                        literal("radius")
                    }
                }
            }
        )
        // Align the circle with the plane of the map
        locationCircleFillLayer.circlePitchAlignment(CirclePitchAlignment.MAP)
        // Scales the circle with the map pitch
        locationCircleFillLayer.circlePitchScale(CirclePitchScale.MAP)

        if (!style.styleLayerExists(locationCircleFillLayer.layerId)) {
            style.addLayerAbove(locationCircleFillLayer, "routeMarkerLayer")
        }

        // Shows location marker on position
        val positioningPoiLayer = SymbolLayer("PositioningPoiLayer", "CIRCLE_CENTER_SOURCE_ID")
        // Shows a fixed style image at the position point and rotates it with the map rather than
        // the screen.
        positioningPoiLayer.iconRotationAlignment(IconRotationAlignment.MAP)
        positioningPoiLayer.iconImage("CIRCLE_CENTER_ICON_ID")

        if (!style.styleLayerExists(positioningPoiLayer.layerId)) {
            style.addLayerAbove(positioningPoiLayer, "PositioningCircleLayer")
        }
    }

    /**
     * Re-adds the selection layers if they were removed, colors them from the selection display
     * rule, then loads the polygon into selectionGeoJsonSource. A null color leaves the layer's
     * current color as it is. For example, fill "#00FF00" at opacity 0.25 becomes alpha
     * round(63.75) = 64, giving 0x4000FF00.
     */
    private fun updateSelectionStyle(
        rendererConfig: MPMapRendererConfig,
        polygonJsonArray: String,
        style: Style
    ) {
        // Re-add the selection layers when both are missing from the style
        if (selectionLineLayer != null && style.getLayer(selectionLineLayer!!.layerId) == null &&
            selectionFillLayer != null && style.getLayer(selectionFillLayer!!.layerId) == null
        ) {
            // The fill goes back above the area outlines and the line above the fill, the same
            // positions addLayers used.
            style.addLayerAbove(selectionFillLayer!!, "areaLineLayer")
            style.addLayerAbove(selectionLineLayer!!, "selectedFillLayer")
        }

        toArgbColor(
            rendererConfig.selectionDisplayRule.polygonFillColor,
            rendererConfig.selectionDisplayRule.polygonFillOpacity
        )
            ?.let { colorInt ->
                selectionFillLayer?.fillColor(colorInt)
            }

        toArgbColor(
            rendererConfig.selectionDisplayRule.polygonStrokeColor,
            rendererConfig.selectionDisplayRule.polygonStrokeOpacity
        )
            ?.let { colorInt ->
                selectionLineLayer?.lineColor(colorInt)
            }

        // A null stroke width leaves the line width unchanged.
        rendererConfig.selectionDisplayRule.polygonStrokeWidth?.let { strokeWidth ->
            selectionLineLayer?.lineWidth(strokeWidth.toDouble())
        }

        val dataSourceFromStyle =
            style.getSource("selectionGeoJsonSource")

        // A missing or wrongly typed source is replaced by a new GeoJsonSource; otherwise its data
        // is swapped in place.
        if (dataSourceFromStyle !is GeoJsonSource) {
            val sourceId = "selectionGeoJsonSource"
            MapboxLogger.logW(
                "StyleSourcePlugin",
                "Given sourceId = $sourceId is not requested type in getSourceAs."
            )
            val newSource = geoJsonSource(sourceId).data(polygonJsonArray)
            style.addSource(newSource)
        } else {
            dataSourceFromStyle.data(polygonJsonArray)
        }
    }

    private fun onFeaturesQueried(featuresExpected: Expected<String, List<QueriedFeature>>) {
        // An error result has no value, so nothing happens. Only the first queried feature is
        // used. It must carry an id and an iconId property, and a feature without geometry opens
        // no info window.
        featuresExpected.value?.firstOrNull()?.let { originFeature->
            val iconId = originFeature.feature.getStringProperty("iconId")!!
            val geometry = originFeature.feature.geometry()

            geometry?.also{ geo ->
                mProvider.showInfoWindow(
                    originFeature.feature.id()!!,
                    iconId,
                    geo
                )
            }
        }
    }

    /**
     * First it drops images no longer referenced: from a snapshot of the known ids it removes
     * those still used by these models, and deletes the rest from the style and from the set. Then
     * it adds each model's icon and 2D model image once. For example, with known {a, b, c} and
     * models using a and d, it removes b and c and adds d. A null list removes every known image.
     */
    private suspend fun updateImages(models: List<MPViewModel>?) {
        val styleImagesToBeRemoved: MutableSet<String>
        val allIconIds: MutableSet<String?> = HashSet()
        synchronized(imageLock) {
            // The snapshot is a copy, so the removal loop below can suspend without holding
            // imageLock.
            val catchedImages = HashSet(loadingImageIds)
            styleImagesToBeRemoved = catchedImages
        }
        models?.forEach { viewModel: MPViewModel ->
            allIconIds.add(viewModel.iconId)

            // An empty 2D image id is not counted as in use.
            if (viewModel.propertyData.model2DImageId != "") {
                allIconIds.add(viewModel.propertyData.model2DImageId)
            }
        }
        styleImagesToBeRemoved.removeAll { it in allIconIds }
        // Each removal runs on mainDispatcher; the id leaves the shared set only after its image
        // has been removed from the style.
        for (imageId in styleImagesToBeRemoved) {
            withContext(mainDispatcher) {
                mMap.getStyle()?.removeStyleImage(imageId)
            }
            synchronized(imageLock) { loadingImageIds.remove(imageId) }
        }
        models ?: return
        for (model in models) {
            val id: String? = model.iconId
            if (id != null) {
                // The check and the insert happen under one lock, so when two callers meet the
                // same id only one of them adds its image.
                var needsAdding = false
                synchronized(imageLock) {
                    if (!loadingImageIds.contains(id)) {
                        loadingImageIds.add(id)
                        needsAdding = true
                    }
                }
                if (needsAdding) {
                    val icon = model.image
                    if (icon != null) {
                        withContext(mainDispatcher) {
                            mMap.getStyle()?.addImage(id, icon)
                        }
                    }
                }
            }
            // Handled like iconId above, with the addImage done only when the model supplies a
            // model2DImage.
            val model2DImageId: String? = model.propertyData.model2DImageId
            if (model2DImageId != null) {
                var needsAdding = false
                synchronized(imageLock) {
                    if (!loadingImageIds.contains(model2DImageId)) {
                        loadingImageIds.add(model2DImageId)
                        needsAdding = true
                    }
                }
                if (needsAdding) {
                    val icon = model.model2DImage
                    withContext(mainDispatcher) {
                        icon?.let { mMap.getStyle()?.addImage(model2DImageId, it) }
                    }
                }
            }
        }
    }
}
