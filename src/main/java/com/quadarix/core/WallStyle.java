package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * Specifies appearance and filtering properties for extruded polygons.
 */
final class WallStyle {

    /**
     * Fields are boxed so that null can mean "not set". Builder.mergeFrom relies on this to skip
     * unset values.
     */
    @SerializedName("visible")
    private Boolean visible;
    @SerializedName("color")
    private String color;

    /**
     * The height, measured in meters, to extrude this shape.
     */
    @SerializedName("height")
    private Float height;

    @SerializedName("zoomFrom")
    private Float zoomFrom;
    @SerializedName("zoomTo")
    private Float zoomTo;

    /**
     * Values used when nothing else is given: visible, 2 m high, and applied from zoom 16 to 99.
     */
    static WallStyle createDefault() {
        WallStyle defaultStyle = new WallStyle();
        defaultStyle.visible = true;
        defaultStyle.color = "#707a89";
        defaultStyle.height = 2f;
        defaultStyle.zoomFrom = 16f;
        defaultStyle.zoomTo = 99f;

        return defaultStyle;
    }


    /**
     * The color property must be a valid HTML hexadecimal color code value. Example: "#A0B0C0"
     *
     * @return (String) - The color for the given polygon in Html color format
     */
    final String getColor() {
        return color;
    }

    /**
     * The height, measured in meters, to extrude this shape.
     *
     * @return (Float) - The height, measured in meters, to extrude this shape.
     */
    final Float getHeight() {
        return height;
    }

    /**
     * The minimum zoom level at which this style will be applied.
     *
     * @return (Float) - The minimum zoom level at which this style will be applied.
     */
    final Float getZoomFrom() {
        return zoomFrom;
    }

    /**
     * The maximum zoom level at which this style will be applied.
     *
     * @return (Float) - The maximum zoom level at which this style will be applied.
     */
    final Float getZoomTo() {
        return zoomTo;
    }

    final Boolean getVisible() {
        return visible;
    }

    /**
     * Builder for the WallStyle class
     */
    static final class Builder {

        private Boolean visible;
        private String color;
        private Float height;
        private Float zoomFrom;
        private Float zoomTo;

        Builder() {
        }

        /**
         * Copies each field, so later setter calls do not change the source style.
         */
        Builder(WallStyle style) {
            this.visible = style.visible;
            this.color = style.color;
            this.height = style.height;
            this.zoomFrom = style.zoomFrom;
            this.zoomTo = style.zoomTo;
        }

        /**
         * Setters take primitives, so none of them can reset a field to null.
         */
        final Builder setVisible(boolean visible) {
            this.visible = visible;
            return this;
        }

        final Builder setZoomFrom(float zoomFrom) {
            this.zoomFrom = zoomFrom;
            return this;
        }

        final Builder setZoomTo(float zoomTo) {
            this.zoomTo = zoomTo;
            return this;
        }

        final Builder setColor(String color) {
            this.color = color;
            return this;
        }

        final Builder setHeight(float height) {
            this.height = height;
            return this;
        }

        /**
         * Merges the properties in another style into this Builder, overwriting existing properties.
         *
         * @param style Style - the style whose properties should replace current properties.
         * @return A reference to this Builder, for method chaining.
         */
        public final Builder mergeFrom(WallStyle style) {
            // Only non-null fields of style overwrite; null fields keep the builder's current
            // values.
            if (style.visible != null) {
                this.visible = style.visible;
            }
            if (style.color != null) {
                this.color = style.color;
            }
            if (style.height != null) {
                this.height = style.height;
            }
            if (style.zoomFrom != null) {
                this.zoomFrom = style.zoomFrom;
            }
            if (style.zoomTo != null) {
                this.zoomTo = style.zoomTo;
            }

            return this;
        }

        /**
         * Returns a WallStyle based on this Builder.
         *
         * @return WallStyle
         */
        final WallStyle build() {
            // Each build returns a new style, so the builder can be reused afterwards without
            // affecting it.
            WallStyle style = new WallStyle();
            style.visible = this.visible;
            style.color = this.color;
            style.height = this.height;
            style.zoomFrom = this.zoomFrom;
            style.zoomTo = this.zoomTo;
            return style;
        }
    }

}
