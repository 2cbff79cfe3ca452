/*
 * Holds three map display settings: white-labelling, whether info windows open on click, and map
 * padding. These are plain fields behind getters and setters, with defaults set in the
 * constructor.
 */
package com.quadarix.core;

final class MapViewState {

    private boolean whiteLabelled;
    private boolean showInfoWindowOnClick;

    private MapPadding padding;

    /**
     * whiteLabelled starts false and showInfoWindowOnClick true. padding starts as a zero MapPadding, not null.
     */
    MapViewState() {
        showInfoWindowOnClick = true;
        padding = new MapPadding(0,0,0,0);
    }

    final void setWhiteLabelled(boolean whiteLabelled) {
        this.whiteLabelled = whiteLabelled;
    }

    final boolean isWhiteLabelled() {
        return whiteLabelled;
    }

    final boolean isShowInfoWindowOnClick() {
        return showInfoWindowOnClick;
    }

    final MapPadding getPadding() {
        return padding;
    }

    final void setShowInfoWindowOnClick(boolean showInfoWindowOnClick) {
        this.showInfoWindowOnClick = showInfoWindowOnClick;
    }

    /**
     * Accepts null, so after a null is set getPadding returns null instead of the zero default.
     */
    final void setPadding(MapPadding padding) {
        this.padding = padding;
    }

}
