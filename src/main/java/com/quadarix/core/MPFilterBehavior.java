/*
 * Holds an immutable set of options for showing filter results, made by a Builder. The Builder's
 * defaults move the camera, zoom to fit, allow floor changes and show the info window, with an
 * animation duration of 0. DEFAULT is one shared instance built from those defaults. The private
 * constructor copies the builder's fields once, so an instance never changes after build.
 */
package com.quadarix.core;

/**
 * How MapControl shows the result of a filter: whether the camera moves to the results
 * (and over how many milliseconds, 0 meaning at once), zooms to fit them, may change floor, and
 * whether a single result's info window opens.
 */
public class MPFilterBehavior {

    /**
     * Built with no setters called, so every flag is true and the duration is 0.
     */
    public static final MPFilterBehavior DEFAULT = new Builder().build();

    private final boolean moveCamera;
    private final boolean showInfoWindow;
    private final int animationDuration;
    private final boolean allowFloorChange;
    private final boolean zoomToFit;

    /**
     * Only reachable through Builder.build; each build copies the builder's current values, so one
     * builder can produce several behaviors that differ.
     */
    private MPFilterBehavior(Builder builder) {
        this.moveCamera = builder.moveCamera;
        this.showInfoWindow = builder.showInfoWindow;
        this.animationDuration = builder.animationDuration;
        this.allowFloorChange = builder.allowFloorChange;
        this.zoomToFit = builder.zoomToFit;
    }

    public boolean getMoveCamera() {
        return moveCamera;
    }

    public boolean getShowInfoWindow() {
        return showInfoWindow;
    }

    public int getAnimationDuration() {
        return animationDuration;
    }

    public boolean getAllowFloorChange() {
        return allowFloorChange;
    }

    public boolean getZoomToFit() {
        return zoomToFit;
    }

    public static final class Builder {
        private boolean moveCamera = true;
        private boolean showInfoWindow = true;
        private int animationDuration = 0;
        private boolean allowFloorChange = true;
        private boolean zoomToFit = true;

        public Builder() {
        }

        public Builder setMoveCamera(boolean moveCamera) {
            this.moveCamera = moveCamera;
            return this;
        }

        public Builder setShowInfoWindow(boolean showInfoWindow) {
            this.showInfoWindow = showInfoWindow;
            return this;
        }

        /**
         * Stored as given; no range check is made here.
         */
        public Builder setAnimationDuration(int animationDuration) {
            this.animationDuration = animationDuration;
            return this;
        }

        public Builder setAllowFloorChange(boolean allowFloorChange) {
            this.allowFloorChange = allowFloorChange;
            return this;
        }

        public Builder setZoomToFit(boolean zoomToFit) {
            this.zoomToFit = zoomToFit;
            return this;
        }

        public MPFilterBehavior build() {
            return new MPFilterBehavior(this);
        }
    }
}
