/*
 * Holds one style for map areas: visibility, a zoom range, and stroke and fill color, opacity and
 * width, filled by Gson from the JSON names or by code. defaults() gives a fully set style, while
 * a parsed style may leave any field null. The Builder copies a style, overlays only the non-null
 * fields of another through mergeFrom, and creates a new instance in build(), so merging a parsed
 * style over defaults() fills its gaps.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * Internal data class for JSON de-serialization of a style object
 */
final class MapStyleDefaults {
    /**
     * Sets every field, so a builder seeded from this and merged with a parsed style has no nulls
     * left; the style starts hidden, for zoom 18 to 99, with a 2 wide stroke.
     */
    static MapStyleDefaults defaults() {
        final MapStyleDefaults def = new MapStyleDefaults();
        def.visible = Boolean.FALSE;
        def.zoomFrom = 18F;
        def.zoomTo = 99F;
        def.strokeWidth = 2F;
        // Colors are kept as hex strings and returned unparsed by the getters.
        def.strokeColor = "#3071D9";
        def.strokeOpacity = 1F;
        def.fillColor = "#3071D9";
        // The fill is mostly transparent at 0.2 while the stroke is fully opaque.
        def.fillOpacity = 0.2F;
        return def;
    }

    /**
     * Boxed types let a missing JSON key stay null, which mergeFrom uses to tell absent values
     * from set ones.
     */
    @SerializedName("visible")
    private Boolean visible;

    @SerializedName("zoomFrom")
    private Float zoomFrom;

    @SerializedName("zoomTo")
    private Float zoomTo;

    @SerializedName("strokeWidth")
    private Float strokeWidth;

    @SerializedName("strokeColor")
    private String strokeColor;

    @SerializedName("strokeOpacity")
    private Float strokeOpacity;

    @SerializedName("fillColor")
    private String fillColor;

    @SerializedName("fillOpacity")
    private Float fillOpacity;

    /**
     * Gson can create instances through this no-argument constructor before filling fields from
     * the JSON.
     */
    MapStyleDefaults() {}

    final String getFillColor() { return fillColor; }

    final Float getFillOpacity() { return fillOpacity; }

    final String getStrokeColor() { return strokeColor; }

    final Float getStrokeOpacity() { return strokeOpacity; }

    final Float getStrokeWidth() { return strokeWidth; }

    final Float getZoomFrom() { return zoomFrom; }

    final Float getZoomTo() { return zoomTo; }

    final Boolean getVisible() { return visible; }

    static final class Builder {
        private Boolean visible;
        private Float zoomFrom;
        private Float zoomTo;
        private Float strokeWidth;
        private String strokeColor;
        private Float strokeOpacity;
        private String fillColor;
        private Float fillOpacity;

        Builder() { }
        /**
         * Copies every field, null ones included.
         */
        Builder(MapStyleDefaults style) {
            visible = style.visible;
            zoomFrom = style.zoomFrom;
            zoomTo = style.zoomTo;
            strokeWidth = style.strokeWidth;
            strokeColor = style.strokeColor;
            strokeOpacity = style.strokeOpacity;
            fillColor = style.fillColor;
            fillOpacity = style.fillOpacity;
        }

        /**
         * Setters take primitives, so a builder can set a field but never clear it back to null.
         */
        final Builder setVisible(final boolean isVisible) {
            this.visible = isVisible;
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

        final Builder setStrokeWidth(final float strokeWidth) {
            this.strokeWidth = strokeWidth;
            return this;
        }

        final Builder setStrokeColor(final String strokeColor) {
            this.strokeColor = strokeColor;
            return this;
        }

        final Builder setStrokeOpacity(final float strokeOpacity) {
            this.strokeOpacity = strokeOpacity;
            return this;
        }

        final Builder setFillColor(final String fillColor) {
            this.fillColor = fillColor;
            return this;
        }

        final Builder setFillOpacity(final float fillOpacity) {
            this.fillOpacity = fillOpacity;
            return this;
        }

        /**
         * Each call creates a new style, so a builder can keep being used after build().
         */
        final MapStyleDefaults build() {
            final MapStyleDefaults style = new MapStyleDefaults();
            style.visible = visible;
            style.zoomFrom = zoomFrom;
            style.zoomTo = zoomTo;
            style.strokeWidth = strokeWidth;
            style.strokeColor = strokeColor;
            style.strokeOpacity = strokeOpacity;
            style.fillColor = fillColor;
            style.fillOpacity = fillOpacity;
            return style;
        }

        /**
         * Fields that are null in mapStyle keep the builder's value, e.g. defaults() merged with a
         * style holding only fillColor gives the defaults with that color.
         */
        public final Builder mergeFrom(final MapStyleDefaults mapStyle) {
            if (mapStyle.visible != null) {
                visible = mapStyle.visible;
            }
            if (mapStyle.zoomFrom != null) {
                zoomFrom = mapStyle.zoomFrom;
            }
            if (mapStyle.zoomTo != null) {
                zoomTo = mapStyle.zoomTo;
            }
            if (mapStyle.strokeWidth != null) {
                strokeWidth = mapStyle.strokeWidth;
            }
            if (mapStyle.strokeColor != null) {
                strokeColor = mapStyle.strokeColor;
            }
            if (mapStyle.strokeOpacity != null) {
                strokeOpacity = mapStyle.strokeOpacity;
            }
            if (mapStyle.fillColor != null) {
                fillColor = mapStyle.fillColor;
            }
            if (mapStyle.fillOpacity != null) {
                fillOpacity = mapStyle.fillOpacity;
            }
            return this;
        }
    }
}
