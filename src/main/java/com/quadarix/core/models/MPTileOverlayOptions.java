/*
 * Options for an overlay passed to MPIMapProvider.addTileOverlay.
 */
package com.quadarix.core.models;

import com.quadarix.core.MPTileProvider;

/**
 * What a tile overlay draws (its tile provider), where it stacks and whether tiles fade in.
 */
public class MPTileOverlayOptions {

    private MPTileProvider tileProvider;
    /**
     * When never set, the z-index is 0 and tiles fade in.
     */
    private float zIndex;
    private boolean fadeIn = true;

    public MPTileOverlayOptions() {
    }

    /**
     * Each setter returns this, so calls chain, as in new
     * MPTileOverlayOptions().setTileProvider(p).setZIndex(2).
     */
    public MPTileOverlayOptions setTileProvider(MPTileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }

    public MPTileOverlayOptions setZIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public MPTileOverlayOptions setFadeIn(boolean fadeIn) {
        this.fadeIn = fadeIn;
        return this;
    }

    public MPTileProvider getTileProvider() {
        return tileProvider;
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean getFadeIn() {
        return fadeIn;
    }
}
