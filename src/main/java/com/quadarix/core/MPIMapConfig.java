/*
 * Carries MapControl creation settings from a renderer-specific builder into a config object that
 * outside code can only read. The config's fields have getters only, and their one writer is
 * Builder.iBuild, which copies the context, view, provider and every option across in one step.
 * The Boolean options stay null until their setter is called, so a reader can tell an unset option
 * from false. fontTextSize is a plain int and reads 0 when unset.
 */
package com.quadarix.core;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;

import com.quadarix.core.models.IInfoWindowAdapter;
import com.quadarix.core.models.MPIMapProvider;

/**
 * The settings a MapControl is created with. A renderer module subclasses it and its Builder,
 * supplying the map provider. Options left null keep MapControl's own defaults.
 */
public abstract class MPIMapConfig {

    private Context context;
    private View mapView;
    private MPIMapProvider mapProvider;
    /**
     * Boxed so null can mean not set; the setter takes a boolean, so once it is called this is
     * true or false, never null.
     */
    private Boolean showFloorSelector;
    private Boolean tileFadeInEnabled;
    private Boolean showInfoWindowOnClickedLocation;
    private Boolean showUserPosition;
    private Typeface fontTypeface;
    private String fontColor;
    private Boolean showFontHalo;
    /**
     * Primitive, so an unset size reads as 0 rather than null.
     */
    private int fontTextSize;
    private MPFloorSelectorInterface floorSelector;
    private MPClusterIconAdapter clusterIconAdapter;
    private IInfoWindowAdapter infoWindowAdapter;

    protected MPIMapConfig() {
    }

    public Context getContext() {
        return context;
    }

    public View getMapView() {
        return mapView;
    }

    public MPIMapProvider getMapProvider() {
        return mapProvider;
    }

    public Boolean getShowFloorSelector() {
        return showFloorSelector;
    }

    public Boolean getTileFadeInEnabled() {
        return tileFadeInEnabled;
    }

    public Boolean getShowInfoWindowOnClickedLocation() {
        return showInfoWindowOnClickedLocation;
    }

    public Boolean getShowUserPosition() {
        return showUserPosition;
    }

    public Typeface getFontTypeface() {
        return fontTypeface;
    }

    public String getFontColor() {
        return fontColor;
    }

    public Boolean getShowFontHalo() {
        return showFontHalo;
    }

    public int getFontTextSize() {
        return fontTextSize;
    }

    public MPFloorSelectorInterface getFloorSelector() {
        return floorSelector;
    }

    public MPClusterIconAdapter getClusterIconAdapter() {
        return clusterIconAdapter;
    }

    public IInfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    /**
     * Collects the options. A subclass creates mMap in buildProvider and hands a fresh config to
     * iBuild, which copies the options into it.
     */
    public abstract static class Builder {
        protected Context mContext;
        protected View mMapView;
        /**
         * The constructor does not set this; iBuild copies whatever it holds at that moment, so it
         * must be assigned before iBuild runs or the config's provider is null.
         */
        protected MPIMapProvider mMap;

        private Boolean showFloorSelector;
        private Boolean tileFadeInEnabled;
        private Boolean showInfoWindowOnClickedLocation;
        private Boolean showUserPosition;
        private Typeface fontTypeface;
        private String fontColor;
        private Boolean showFontHalo;
        private int fontTextSize;
        private MPFloorSelectorInterface floorSelector;
        private MPClusterIconAdapter clusterIconAdapter;
        private IInfoWindowAdapter infoWindowAdapter;

        protected Builder(Context context, View mapView) {
            this.mContext = context;
            this.mMapView = mapView;
        }

        public abstract MPIMapProvider buildProvider();

        public abstract MPIMapConfig build();

        /**
         * Writes straight into the given config's private fields, which Java allows because
         * Builder is nested in MPIMapConfig. It returns that same config, so build can return the
         * call's result. Calling it on two configs gives both the same option values and the same
         * object references.
         */
        protected MPIMapConfig iBuild(MPIMapConfig config) {
            config.context = mContext;
            config.mapView = mMapView;
            config.mapProvider = mMap;
            config.showFloorSelector = showFloorSelector;
            config.tileFadeInEnabled = tileFadeInEnabled;
            config.showInfoWindowOnClickedLocation = showInfoWindowOnClickedLocation;
            config.showUserPosition = showUserPosition;
            config.fontTypeface = fontTypeface;
            config.fontColor = fontColor;
            config.showFontHalo = showFontHalo;
            config.fontTextSize = fontTextSize;
            config.floorSelector = floorSelector;
            config.clusterIconAdapter = clusterIconAdapter;
            config.infoWindowAdapter = infoWindowAdapter;
            return config;
        }

        public Builder setClusterIconAdapter(MPClusterIconAdapter imageAdapter) {
            this.clusterIconAdapter = imageAdapter;
            return this;
        }

        /**
         * Passing null leaves the config's floor selector null, the same as never calling this.
         */
        public Builder setFloorSelector(MPFloorSelectorInterface customFloorSelector) {
            this.floorSelector = customFloorSelector;
            return this;
        }

        public Builder setInfoWindowAdapter(IInfoWindowAdapter adapter) {
            this.infoWindowAdapter = adapter;
            return this;
        }

        /**
         * Sets all three label font values together. showHalo is boxed, so after this call
         * getShowFontHalo is never null, while a null color or typeface passes through as given.
         */
        public Builder setMapLabelFont(Typeface typeface, String color, boolean showHalo) {
            this.fontTypeface = typeface;
            this.fontColor = color;
            this.showFontHalo = showHalo;
            return this;
        }

        /**
         * Stored as given with no range check; 0 is also the unset value.
         */
        public Builder setMapLabelTextSize(int textSize) {
            this.fontTextSize = textSize;
            return this;
        }

        public Builder setShowFloorSelector(boolean show) {
            this.showFloorSelector = show;
            return this;
        }

        public Builder setShowInfoWindowOnLocationClicked(boolean show) {
            this.showInfoWindowOnClickedLocation = show;
            return this;
        }

        public Builder setShowUserPosition(boolean show) {
            this.showUserPosition = show;
            return this;
        }

        public Builder setTileFadeInEnabled(boolean enableFadeIn) {
            this.tileFadeInEnabled = enableFadeIn;
            return this;
        }
    }
}
