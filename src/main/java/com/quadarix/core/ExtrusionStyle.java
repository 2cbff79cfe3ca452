/*
 * Holds an extrusion style read from JSON and lets styles be layered. Every field is a boxed type,
 * so a key missing from the JSON stays null. createDefault fills all five fields, and Builder
 * copies one style, overlays another with mergeFrom (where only non-null fields win), then build
 * creates a new instance.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * Simple holder class for storing/handling extrusion style
 */
final class ExtrusionStyle {

    /**
     * Field names match the JSON keys exactly; null means the key was absent, not false or zero.
     */
    @SerializedName("visible")    private Boolean visible;
    @SerializedName("color")      private String color;
    @SerializedName("height")     private Float height;
    @SerializedName("zoomFrom")   private Float zoomFrom;
    @SerializedName("zoomTo")     private Float zoomTo;

    /**
     * Returns a style with every field set, which serves as a complete base for merging.
     */
    static ExtrusionStyle createDefault() {
        ExtrusionStyle esi = new ExtrusionStyle();
        esi.visible = Boolean.TRUE;
        esi.color = "#aeb9cb";
        esi.height = 2.25f;
        esi.zoomFrom = 16.0f;
        esi.zoomTo = 99.0f;
        return esi;
    }

    final String getColor() {
        return color;
    }

    final Float getHeight() {
        return height;
    }

    final Float getZoomFrom() {
        return zoomFrom;
    }

    final Float getZoomTo() {
        return zoomTo;
    }

    final Boolean getVisible() {
        return visible;
    }

    final static class Builder {
        private Boolean visible;
        private String  color;
        private Float   height;
        private Float   zoomFrom;
        private Float   zoomTo;

        Builder() {
        }

        /**
         * Copies all five fields, nulls included, so the builder starts as an exact duplicate of
         * esi.
         */
        Builder(final ExtrusionStyle esi) {
            this.visible    = esi.visible;
            this.color      = esi.color ;
            this.height     = esi.height;
            this.zoomFrom   = esi.zoomFrom;
            this.zoomTo     = esi.zoomTo;
        }

        final Builder setVisible(final boolean visible) {
            this.visible = visible;
            return this;
        }

        final Builder setColor(final String color) {
            this.color = color;
            return this;
        }

        final Builder setHeight(final float height) {
            this.height = height;
            return this;
        }

        final Builder setZoomFrom(final float zoomFrom) {
            this.zoomFrom = zoomFrom;
            return this;
        }

        final Builder setZoomTo(final float zoomTo) {
            this.zoomTo = zoomTo;
            return this;
        }

        /**
         * Example: starting from the default (height 2.25, zoomFrom 16) and merging a style with
         * height 3 and all else null gives height 3, zoomFrom 16 and the default colour. esi must
         * not be null.
         */
        public final Builder mergeFrom(final ExtrusionStyle esi) {
            if(esi.visible != null) {
                this.visible = esi.visible;
            }

            if(esi.color != null) {
                this.color = esi.color;
            }

            if(esi.height != null) {
                this.height = esi.height;
            }

            if(esi.zoomFrom != null) {
                this.zoomFrom = esi.zoomFrom;
            }

            if(esi.zoomTo != null) {
                this.zoomTo = esi.zoomTo;
            }

            return this;
        }

        /**
         * Builds a new instance on each call, so later setter calls do not change styles already
         * built.
         */
        final ExtrusionStyle build() {
            ExtrusionStyle esi = new ExtrusionStyle();
            esi.visible = visible;
            esi.color   = color;
            esi.height  = height;
            esi.zoomFrom= zoomFrom;
            esi.zoomTo  = zoomTo;
            return esi;
        }
    }
}
