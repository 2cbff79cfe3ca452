package com.quadarix.mapbox.internal

import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.layers.generated.SymbolLayer
import com.mapbox.maps.extension.style.layers.getLayer
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.generated.geoJsonSource
import com.mapbox.maps.extension.style.sources.getSourceAs
import com.quadarix.core.MPCollisionHandling
import com.quadarix.core.MPDebugLog
import com.quadarix.core.MPMapRendererConfig
import kotlin.jvm.internal.Ref

/**
 * Applies collision handling to the POI layer,
 * re-renders the currently selected marker, and
 * pushes the given GeoJSON into the MIGeoJsonSource.
 */
internal class RenderViewModelsStep(
    private val renderer: MapRenderer,
    private val selected: Ref.BooleanRef,
    private val config: MPMapRendererConfig,
    private val json: String
) {
    /**
     * Collision rules are applied before the data is pushed, so the new features are placed under
     * the current configuration.
     */
    suspend fun run() {
        // Configure collision handling rules right before we
        // populate the source each time data is refreshed.
        renderer.mapboxMap.getStyle { style ->
            applyCollisionHandling(config, style)
        }

        // Render the selected location marker again
        renderer.renderSelectedLocation(selected.element)

        renderer.mapboxMap.getStyle { style ->
            applyGeoJsonSource(json, style)
        }
    }

    private fun applyCollisionHandling(
        config: MPMapRendererConfig,
        style: Style
    ) {
        // Mapbox dynamically decides which icons/labels it can display so they
        // don't overlap. We tweak the layer to reflect the configured collision handling.
        val poiLayer = style.getLayer("poiLayer") as SymbolLayer?
        if (poiLayer != null) {
            // Debug render-all mode ignores the configured handling and lets every icon and label
            // overlap.
            if (!MPDebugLog.isRenderAll()) {
                when (config.collisionHandling) {
                    // Only the overlap flags are set here; the optional flags keep whatever an
                    // earlier mode left.
                    MPCollisionHandling.ALLOW_OVERLAP -> {
                        poiLayer.iconAllowOverlap(true)
                        poiLayer.textAllowOverlap(true)
                    }

                    // Neither part is optional, so a colliding POI loses its icon and label
                    // together.
                    MPCollisionHandling.REMOVE_ICON_AND_LABEL -> {
                        poiLayer.iconOptional(false)
                        poiLayer.textOptional(false)
                        poiLayer.iconAllowOverlap(false)
                        poiLayer.textAllowOverlap(false)
                    }

                    // An optional label is hidden first; the icon stays if it fits on its own.
                    MPCollisionHandling.REMOVE_LABEL_FIRST -> {
                        poiLayer.iconOptional(false)
                        poiLayer.textOptional(true)
                        poiLayer.iconAllowOverlap(false)
                        poiLayer.textAllowOverlap(false)
                    }

                    // An optional icon is hidden first; the label stays if it fits on its own.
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

    private fun applyGeoJsonSource(
        json: String,
        style: Style
    ) {
        // Either update the existing source with the latest data
        // or create it if it doesn't exist yet.
        val jsonSource = style.getSourceAs<GeoJsonSource>("MIGeoJsonSource")
        // The source is added once; later refreshes only replace its data.
        if (jsonSource == null) {
            // Create the source and supply the JSON data.
            val featureCollection = geoJsonSource("MIGeoJsonSource").data(json)
            style.addSource(featureCollection)
        } else {
            val source = style.getSourceAs<GeoJsonSource>("MIGeoJsonSource")
            source?.data(json);
        }
    }
}
