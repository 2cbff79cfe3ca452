package com.quadarix.mapbox

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.quadarix.core.MPClusterIconAdapter
import com.quadarix.core.MPFloorSelectorInterface
import com.quadarix.core.MPIMapConfig
import com.quadarix.core.models.IInfoWindowAdapter
import com.quadarix.core.models.MPIMapProvider
import com.quadarix.mapbox.internal.MapProvider

/**
 * A MPIMapConfig implementation for use with Mapbox.
 */
open class MPMapConfig private constructor(): MPIMapConfig() {

    /**
     * Builder to configure an [MPMapConfig] before its creation.
     * <br/>
     * A [com.mapbox.maps.MapView] is needed to render the map, one can get it from
     * xml markup:
     * ```
     * <com.mapbox.maps.MapView
     *     android:id="@+id/mapView"
     *     android:layout_width="fill_parent"
     *     android:layout_height="fill_parent" />
     * ```
     * and from code:
     * ```
     * var mapView = findViewById<MapView>(R.id.mapView)
     * ```
     *
     * @param context The Context to use.
     * @param mapboxMap The Mapbox map object to use for rendering.
     * @param mapView The MapView object to use for handling geometric transformations when geometry operations are done on the map.
     * @param apiKey The api key handed to the map provider.
     * @param useQuadaRixStyle Set to `true` if you want the provider to apply the QuadaRix styling on the map, set to `false` when applying your own custom styling to the map.
     */
    class Builder constructor(
            context: Context,
            private val mapboxMap: MapboxMap,
            mapView: MapView,
            private val apiKey: String,
            private val useQuadaRixStyle: Boolean = true)
        : MPIMapConfig.Builder(context, mapView) {

        /**
         * @param activity The hosting Activity object, used as the Context.
         */
        constructor(
                activity: Activity,
                mapboxMap: MapboxMap,
                mapView: MapView,
                apiKey: String,
                useQuadaRixStyle: Boolean = true)
            : this(activity as Context, mapboxMap, mapView, apiKey, useQuadaRixStyle)

        /**
         * Creates a new Mapbox MapProvider based on this builder.
         *
         * @return The MapboxMapProvider implementation for the builder.
         */
        override fun buildProvider(): MPIMapProvider {
            // The base builder keeps the view and context under wider types. Both were set by this
            // builder's constructor, so the MapView cast and the non-null assertion hold unless
            // the base builder replaces them.
            return MapProvider(mapboxMap, mMapView as MapView, mContext!!, apiKey, useQuadaRixStyle)
        }

        /**
         * Creates a new MPMapConfig object based on this builder.
         *
         * @return The MPMapConfig object.
         */
        override fun build(): MPMapConfig {
            // The provider must be in mMap before iBuild runs. Each call to build creates a new
            // MapProvider, so two configs from one builder never share a provider.
            mMap = buildProvider()
            // The constructor is private, so a config can only come from a Builder.
            return iBuild(MPMapConfig()) as MPMapConfig
        }

        /**
         * Sets a custom MPClusterIcon Adapter object, which is responsible for providing the cluster icons.
         */
        override fun setClusterIconAdapter(imageAdapter: MPClusterIconAdapter) : MPMapConfig.Builder {
            // The cast narrows the base builder's return type so chained calls stay on this
            // Builder and end in the build that returns an MPMapConfig.
            return super.setClusterIconAdapter(imageAdapter) as MPMapConfig.Builder
        }

        /**
         * Sets a custom floor selector. The cast keeps the chain on this Builder.
         */
        override fun setFloorSelector(customFloorSelector: MPFloorSelectorInterface) : MPMapConfig.Builder {
            return super.setFloorSelector(customFloorSelector) as MPMapConfig.Builder
        }

        /**
         * Sets a custom [IInfoWindowAdapter] object, which is responsible for providing a custom
         * layout for the info window pop ups that appear on the map.
         */
        override fun setInfoWindowAdapter(adapter: IInfoWindowAdapter) : MPMapConfig.Builder {
            return super.setInfoWindowAdapter(adapter) as MPMapConfig.Builder
        }

        /**
         * Sets the label typeface, colour and halo. The cast keeps the chain on this Builder.
         */
        override fun setMapLabelFont(typeface: Typeface, color: String, showHalo: Boolean) : MPMapConfig.Builder {
            return super.setMapLabelFont(typeface, color, showHalo) as MPMapConfig.Builder
        }

        /**
         * Sets a custom text size of the labels on the map.
         *
         * @param textSize The text size of the labels.
         */
        override fun setMapLabelTextSize(textSize: Int) : MPMapConfig.Builder {
            return super.setMapLabelTextSize(textSize) as MPMapConfig.Builder
        }

        /**
         * Set if the floor selector should be added to the map.
         *
         * @param show False to disable the floor selector, true to enable it.
         */
        override fun setShowFloorSelector(show: Boolean): Builder {
            // This is the same type as MPMapConfig.Builder, written with its full name.
            return super.setShowFloorSelector(show) as com.quadarix.mapbox.MPMapConfig.Builder
        }

        /**
         * Sets whether clicking a location opens its info window. The cast keeps the chain on this
         * Builder.
         */
        override fun setShowInfoWindowOnLocationClicked(show: Boolean): Builder {
            return super.setShowInfoWindowOnLocationClicked(show) as com.quadarix.mapbox.MPMapConfig.Builder
        }

        /**
         * Set if user position should be shown on the map
         * @param show true to show otherwise no icon shown
         */
        override fun setShowUserPosition(show: Boolean): Builder {
            return super.setShowUserPosition(show) as com.quadarix.mapbox.MPMapConfig.Builder
        }

        /**
         * Enable or disable the fade-in effect on the map for missing map tiles.
         *
         * @param enableFadeIn Set to true to enable the fade-in, or false to disable it.
         */
        override fun setTileFadeInEnabled(enableFadeIn: Boolean) : MPMapConfig.Builder {
            return super.setTileFadeInEnabled(enableFadeIn) as MPMapConfig.Builder
        }
    }
}
