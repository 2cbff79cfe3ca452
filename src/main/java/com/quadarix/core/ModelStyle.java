/*
 * Model display settings read from JSON by Gson, with a builder that copies, overlays and rebuilds
 * them. Every field is a boxed type, so null can mean not set: a key missing from the JSON stays
 * null, and mergeFrom takes only non-null values. A typical chain starts from createDefault,
 * overlays a more specific style and builds a new instance.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

final class ModelStyle {

    @SerializedName("visible")
    private Boolean visible;

    @SerializedName("zoomFrom")
    private Float zoomFrom;

    @SerializedName("zoomTo")
    private Float zoomTo;

    /**
     * Null when no model is set, including in the default.
     */
    @SerializedName("model")
    private String model;

    @SerializedName("widthMeters")
    private Double widthMeters;

    @SerializedName("heightMeters")
    private Double heightMeters;

    @SerializedName("bearing")
    private Double  bearing;

    /**
     * Defaults are visible, a zoom range of 16 to 22, no model, and zero width, height and
     * bearing.
     */
    static ModelStyle createDefault(){
        ModelStyle ms = new ModelStyle();
        ms.visible = Boolean.TRUE;
        ms.zoomFrom = 16.0f;
        ms.zoomTo = 22.0f;
        ms.model = null;
        ms.widthMeters = 0.0;
        ms.heightMeters = 0.0;
        ms.bearing = 0.0;
        return ms;
    }

    final Boolean getVisible() {
        return visible;
    }

    final Float getZoomFrom() {
        return zoomFrom;
    }

    final Float getZoomTo() {
        return zoomTo;
    }

    final String getModel() {
        return model;
    }

    final Double getWidthMeters() {
        return widthMeters;
    }

    final Double getHeightMeters() {
        return heightMeters;
    }

    final Double getBearing() {
        return bearing;
    }

    static final class ModelStyleBuilder {

        private Boolean visible;

        private Float zoomFrom;

        private Float zoomTo;

        private String model;

        private Double widthMeters;

        private Double heightMeters;

        private Double bearing;

        ModelStyleBuilder(){}

        /**
         * Copies every field, nulls included, so the builder starts as an exact copy.
         */
        ModelStyleBuilder(ModelStyle other){
            this.visible = other.visible;
            this.zoomFrom = other.zoomFrom;
            this.zoomTo = other.zoomTo;
            this.model = other.model;
            this.widthMeters = other.widthMeters;
            this.heightMeters = other.heightMeters;
            this.bearing = other.bearing;
        }

        /**
         * Primitive arguments are boxed, so these setters can never set a field back to null.
         */
        final ModelStyleBuilder setVisible(boolean visible) {
            this.visible = visible;
            return this;
        }

        final ModelStyleBuilder setZoomFrom(float zoomFrom) {
            this.zoomFrom = zoomFrom;
            return this;
        }

        final ModelStyleBuilder setZoomTo(float zoomTo) {
            this.zoomTo = zoomTo;
            return this;
        }

        final ModelStyleBuilder setModel(String model) {
            this.model = model;
            return this;
        }

        final ModelStyleBuilder setWidthMeters(double widthMeters) {
            this.widthMeters = widthMeters;
            return this;
        }

        final ModelStyleBuilder setHeightMeters(double heightMeters) {
            this.heightMeters = heightMeters;
            return this;
        }

        final ModelStyleBuilder setBearing(double bearing) {
            this.bearing = bearing;
            return this;
        }

        /**
         * Takes each non-null field of other and keeps the current value for nulls. Example: a
         * builder made from createDefault and merged with a style holding only zoomTo 20 builds a
         * zoom range of 16 to 20 and keeps the other defaults. Other itself must not be null.
         */
        final ModelStyleBuilder mergeFrom(ModelStyle other){
            if(other.visible != null)
                this.visible = other.visible;
            if(other.zoomFrom != null)
                this.zoomFrom = other.zoomFrom;
            if(other.zoomTo != null)
                this.zoomTo = other.zoomTo;
            if(other.model != null)
                this.model = other.model;
            if(other.widthMeters != null)
                this.widthMeters = other.widthMeters;
            if(other.heightMeters != null)
                this.heightMeters = other.heightMeters;
            if(other.bearing != null)
                this.bearing = other.bearing;
            return this;
        }

        /**
         * Each call makes a new instance from the current values, so the builder can be reused or
         * changed later without touching styles already built.
         */
        final ModelStyle build() {
            ModelStyle instance = new ModelStyle();
            instance.visible = this.visible;
            instance.zoomFrom = this.zoomFrom;
            instance.zoomTo = this.zoomTo;
            instance.model = this.model;
            instance.widthMeters = this.widthMeters;
            instance.heightMeters = this.heightMeters;
            instance.bearing = this.bearing;
            return instance;
        }
    }
}
