/*
 * Transform settings for a model, read by Gson, covering visibility, zoom range, rotation about
 * three axes and scale, with a builder to copy, overlay and rebuild them. Boxed fields let null
 * mean not set, and mergeFrom skips those nulls. Gson leaves a field null when its key is absent.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

final class ModelTransformStyle {

    @SerializedName("visible")
    private Boolean visible;

    @SerializedName("zoomFrom")
    private Float zoomFrom;

    @SerializedName("zoomTo")
    private Float zoomTo;

    @SerializedName("model")
    private String model;

    @SerializedName("rotationX")
    private Float rotationX;

    @SerializedName("rotationY")
    private Float rotationY;

    @SerializedName("rotationZ")
    private Float rotationZ;

    @SerializedName("scale")
    private Float scale;

    /**
     * Defaults are visible from zoom 16 to 99, no model, no rotation, and the scale from
     * IconDefaults, which is 1.0.
     */
    static ModelTransformStyle createDefault(){
        ModelTransformStyle ms = new ModelTransformStyle();
        ms.visible = Boolean.TRUE;
        ms.zoomFrom = 16f;
        ms.zoomTo = 99f;
        ms.scale = IconDefaults.ScaleDefaults.DEFAULT_SCALE;
        ms.model = null;
        ms.rotationX = 0f;
        ms.rotationY = 0f;
        ms.rotationZ = 0f;
        ms.scale = IconDefaults.ScaleDefaults.DEFAULT_SCALE;
        return ms;
    }


    static final class ModelTransformStyleBuilder {

        private Boolean visible;

        private Float zoomFrom;

        private Float zoomTo;

        private String model;

        private Float rotationX;

        private Float rotationY;

        private Float rotationZ;

        private Float scale;

        ModelTransformStyleBuilder(){}

        /**
         * Copies every field, nulls included.
         */
        ModelTransformStyleBuilder(ModelTransformStyle other){
            this.visible = other.visible;
            this.zoomFrom = other.zoomFrom;
            this.zoomTo = other.zoomTo;
            this.model = other.model;
            this.rotationX = other.rotationX;
            this.rotationY = other.rotationY;
            this.rotationZ = other.rotationZ;
            this.scale = other.scale;
        }

        /**
         * Overlays the non-null fields of other, while null fields keep the builder's value.
         * Example: defaults merged with a style holding only rotationZ 90 build a visible style
         * with zoom 16 to 99, rotations 0, 0 and 90, and scale 1.0.
         */
        public final ModelTransformStyleBuilder mergeFrom(ModelTransformStyle other){
            if(other.visible != null)
                this.visible = other.visible;
            if(other.zoomFrom != null)
                this.zoomFrom = other.zoomFrom;
            if(other.zoomTo != null)
                this.zoomTo = other.zoomTo;
            if(other.model != null)
                this.model = other.model;
            if(other.rotationX != null)
                this.rotationX = other.rotationX;
            if(other.rotationY != null)
                this.rotationY = other.rotationY;
            if(other.rotationZ != null)
                this.rotationZ = other.rotationZ;
            if(other.scale != null)
                this.scale = other.scale;
            return this;
        }

        /**
         * Builds a fresh instance on each call, so later builder changes do not reach it.
         */
        public final ModelTransformStyle build() {
            ModelTransformStyle instance = new ModelTransformStyle();
            instance.visible = this.visible;
            instance.zoomFrom = this.zoomFrom;
            instance.zoomTo = this.zoomTo;
            instance.model = this.model;
            instance.rotationX = this.rotationX;
            instance.rotationY = this.rotationY;
            instance.rotationZ = this.rotationZ;
            instance.scale = this.scale;
            return instance;
        }

    }
}
