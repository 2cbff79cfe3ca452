/*
 * Holds one display rule for map content, filled either by Gson from JSON or by its Builder, and
 * exposes it read-only through IDisplayRule. Flat properties are stored directly. Polygon, wall,
 * extrusion, 2D-model and 3D-model settings live in five nested style groups, whose getters
 * forward to the group and return null when the group is missing. The Builder copies a rule,
 * overlays the non-null properties of further rules with applyRule, and makes a fresh instance
 * with build, so layered rules combine without changing any existing instance.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

/**
 * The class has no setters; after creation its fields change only through ensureDefaults, which
 * replaces null style groups.
 */
@SuppressWarnings("unused")
final class MPImmutableDisplayRule implements IDisplayRule {

    /**
     * Boxed types let null mean that a property is not set, which applyRule relies on to keep the
     * target's value.
     */
    @SerializedName("visible")
    private Boolean visible;

    @SerializedName("iconVisible")
    private Boolean iconVisible;

    @SerializedName("labelVisible")
    private Boolean labelVisible;

    @SerializedName("zoomFrom")
    private Float zoomFrom;

    @SerializedName("zoomTo")
    private Float zoomTo;

    @SerializedName("icon")
    private String icon;

    @SerializedName("imageScale")
    private Float imageScale;

    /**
     * Read as "imageSize" from JSON but exposed as the icon size by getIconSize and by the
     * Builder.
     */
    @SerializedName("imageSize")
    private MPIconSize imageSize;

    @SerializedName("label")
    private String label;

    @SerializedName("labelZoomFrom")
    private Float labelZoomFrom;

    @SerializedName("labelZoomTo")
    private Float labelZoomTo;

    @SerializedName("labelMaxWidth")
    private Integer labelMaxWidth;

    @SerializedName("markerElevation")
    private Float markerElevation;

    /**
     * Each instance starts with a random id; build overwrites it with the builder's rule id, and
     * Gson overwrites it when the JSON carries a "uuid" member.
     */
    private String uuid = UUID.randomUUID().toString();

    /**
     * Groups start as empty styles so the nested getters find an object; JSON that sets a group to
     * null leaves the field null until ensureDefaults runs.
     */
    @SerializedName("polygon")
    private MapStyleDefaults polygon = new MapStyleDefaults();

    @SerializedName("walls")
    private WallStyle walls = new WallStyle();

    @SerializedName("extrusion")
    private ExtrusionStyle extrusion = new ExtrusionStyle();

    @SerializedName("model3D")
    private ModelTransformStyle model3D = new ModelTransformStyle();

    @SerializedName("model2D")
    private ModelStyle model2D = new ModelStyle();

    /**
     * Replaces each null group with an empty one and leaves the rest untouched; afterwards the
     * nested getters return the empty group's values instead of null from their guard.
     */
    final void ensureDefaults() {
        if (this.polygon == null) this.polygon = new MapStyleDefaults();
        if (this.walls == null) this.walls = new WallStyle();
        if (this.extrusion == null) this.extrusion = new ExtrusionStyle();
        if (this.model3D == null) this.model3D = new ModelTransformStyle();
        if (this.model2D == null) this.model2D = new ModelStyle();
    }

    final ExtrusionStyle getExtrusion() {
        return this.extrusion;
    }

    final ModelStyle getModel2D() {
        return model2D;
    }

    final String getUuid() {
        return this.uuid;
    }

    final MapStyleDefaults getPolygon() {
        return this.polygon;
    }

    final WallStyle getWalls() {
        return this.walls;
    }

    @Override
    public final String getExtrusionColor() {
        // All nested getters follow this pattern: null when the group is absent, otherwise the
        // group's own value, which may itself be null when unset.
        return this.extrusion != null ? this.extrusion.getColor() : null;
    }

    @Override
    public final Float getExtrusionHeight() {
        return this.extrusion != null ? this.extrusion.getHeight() : null;
    }

    @Override
    public final Float getExtrusionZoomFrom() {
        return this.extrusion != null ? this.extrusion.getZoomFrom() : null;
    }

    @Override
    public final Float getExtrusionZoomTo() {
        return this.extrusion != null ? this.extrusion.getZoomTo() : null;
    }

    @Override
    public final MPIconSize getIconSize() {
        // Null when no size was given; no default is substituted here.
        return this.imageSize;
    }

    @Override
    public final String getIconUrl() {
        return this.icon;
    }

    @Override
    public final String getLabel() {
        return this.label;
    }

    @Override
    public final Double getModel2DBearing() {
        return this.model2D != null ? this.model2D.getBearing() : null;
    }

    @Override
    public final Integer getLabelMaxWidth() {
        return this.labelMaxWidth;
    }

    @Override
    public final Float getLabelZoomFrom() {
        return this.labelZoomFrom;
    }

    @Override
    public final Float getLabelZoomTo() {
        return this.labelZoomTo;
    }

    @Override
    public final Double getModel2DHeightMeters() {
        return this.model2D != null ? this.model2D.getHeightMeters() : null;
    }

    @Override
    public final String getModel2DModel() {
        return this.model2D != null ? this.model2D.getModel() : null;
    }

    @Override
    public final Double getModel2DWidthMeters() {
        return this.model2D != null ? this.model2D.getWidthMeters() : null;
    }

    @Override
    public final Float getModel2DZoomFrom() {
        return this.model2D != null ? this.model2D.getZoomFrom() : null;
    }

    @Override
    public final Float getModel2DZoomTo() {
        return this.model2D != null ? this.model2D.getZoomTo() : null;
    }

    @Override
    public final String getPolygonFillColor() {
        return this.polygon != null ? this.polygon.getFillColor() : null;
    }

    @Override
    public final Float getPolygonFillOpacity() {
        return this.polygon != null ? this.polygon.getFillOpacity() : null;
    }

    @Override
    public final String getPolygonStrokeColor() {
        return this.polygon != null ? this.polygon.getStrokeColor() : null;
    }

    @Override
    public final Float getPolygonStrokeOpacity() {
        return this.polygon != null ? this.polygon.getStrokeOpacity() : null;
    }

    @Override
    public final Float getPolygonStrokeWidth() {
        return this.polygon != null ? this.polygon.getStrokeWidth() : null;
    }

    @Override
    public final Float getPolygonZoomFrom() {
        return this.polygon != null ? this.polygon.getZoomFrom() : null;
    }

    @Override
    public final Float getPolygonZoomTo() {
        return this.polygon != null ? this.polygon.getZoomTo() : null;
    }

    @Override
    public final String getWallColor() {
        return this.walls != null ? this.walls.getColor() : null;
    }

    @Override
    public final Float getWallHeight() {
        return this.walls != null ? this.walls.getHeight() : null;
    }

    @Override
    public final Float getWallZoomFrom() {
        return this.walls != null ? this.walls.getZoomFrom() : null;
    }

    @Override
    public final Float getWallZoomTo() {
        return this.walls != null ? this.walls.getZoomTo() : null;
    }

    @Override
    public final Float getZoomFrom() {
        return this.zoomFrom;
    }

    @Override
    public final Float getZoomTo() {
        return this.zoomTo;
    }

    @Override
    public final Boolean isExtrusionVisible() {
        return this.extrusion != null ? this.extrusion.getVisible() : null;
    }

    @Override
    public final Boolean isIconVisible() {
        return this.iconVisible;
    }

    @Override
    public final Boolean isLabelVisible() {
        return this.labelVisible;
    }

    @Override
    public final Boolean isModel2DVisible() {
        return this.model2D != null ? this.model2D.getVisible() : null;
    }

    @Override
    public final Boolean isPolygonVisible() {
        return this.polygon != null ? this.polygon.getVisible() : null;
    }

    @Override
    public final Boolean isVisible() {
        return this.visible;
    }

    @Override
    public final Boolean isWallVisible() {
        return this.walls != null ? this.walls.getVisible() : null;
    }

    @Override
    public final boolean isValid() {
        return true; // Immutable rules are always valid
    }

    /**
     * Collects nullable properties plus one builder per style group; a null group builder means
     * build keeps the new instance's empty default group. The setters take primitives, so a flat
     * property that has been set can be changed but not cleared back to null.
     */
    @SuppressWarnings("unused")
    public static class Builder {

        private Boolean visible;
        private Boolean iconVisible;
        private Boolean labelVisible;
        private Float zoomFrom;
        private Float zoomTo;
        private String icon;
        private MPIconSize iconSize;
        private String label;
        private Float labelZoomFrom;
        private Float labelZoomTo;
        private Integer labelMaxWidth;
        private Float imageScale;
        private Float markerElevation;

        private MapStyleDefaults.Builder polygonRule;
        private WallStyle.Builder wallRule;
        private ExtrusionStyle.Builder extrusionRule;
        private ModelTransformStyle.ModelTransformStyleBuilder model3DRule;
        private ModelStyle.ModelStyleBuilder model2DRule;

        /**
         * Becomes the uuid of every rule built from this builder, and may be null.
         */
        private final String ruleId;

        /**
         * Starts with every property null and no group builders.
         */
        public Builder(String ruleUuid) {
            this.ruleId = ruleUuid;
        }

        Builder(MPImmutableDisplayRule immutableRule) {
            // Keeps the source rule's own id.
            this(immutableRule.uuid, immutableRule);
        }

        /**
         * Copies each flat property and wraps every non-null group of the source in its own group
         * builder; for a null group the builder stays null.
         */
        public Builder(String ruleUuid, MPImmutableDisplayRule immutableRule) {
            this(ruleUuid);

            this.visible = immutableRule.visible;

            this.iconVisible = immutableRule.iconVisible;

            this.zoomFrom = immutableRule.zoomFrom;

            this.zoomTo = immutableRule.zoomTo;

            this.icon = immutableRule.icon;

            this.iconSize = immutableRule.imageSize;

            this.labelVisible = immutableRule.labelVisible;

            this.label = immutableRule.label;

            this.labelZoomFrom = immutableRule.labelZoomFrom;

            this.labelZoomTo = immutableRule.labelZoomTo;

            this.labelMaxWidth = immutableRule.labelMaxWidth;

            this.imageScale = immutableRule.imageScale;

            this.markerElevation = immutableRule.markerElevation;

            if (immutableRule.polygon != null) {
                this.polygonRule = new MapStyleDefaults.Builder(immutableRule.polygon);
            }

            if (immutableRule.walls != null) {
                this.wallRule = new WallStyle.Builder(immutableRule.walls);
            }

            if (immutableRule.extrusion != null) {
                this.extrusionRule = new ExtrusionStyle.Builder(immutableRule.extrusion);
            }

            if (immutableRule.model3D != null) {
                this.model3DRule = new ModelTransformStyle.ModelTransformStyleBuilder(immutableRule.model3D);
            }

            if (immutableRule.model2D != null) {
                this.model2DRule = new ModelStyle.ModelStyleBuilder(immutableRule.model2D);
            }
        }

        final Builder applyIconSize(MPIconSize size) {
            this.iconSize = size;
            return this;
        }

        /**
         * Replaces the 3D group builder outright and discards anything merged into it before,
         * whereas applyRule merges.
         */
        final Builder applyModel3DRule(ModelTransformStyle model3DRule) {
            this.model3DRule = new ModelTransformStyle.ModelTransformStyleBuilder(model3DRule);
            return this;
        }

        /**
         * Overlays another rule: each flat property that is non-null in other replaces the current
         * value, and each null one leaves it unchanged. With zoomFrom 16 set here and other
         * holding zoomFrom null and zoomTo 22, the builder keeps zoomFrom 16 and takes zoomTo 22.
         * For flat properties the last applied rule wins, so rules should be applied from lowest
         * to highest priority.
         */
        final Builder applyRule(MPImmutableDisplayRule other) {

            // Rule Properties
            if (other.visible != null) {
                this.visible = other.visible;
            }
            if (other.iconVisible != null) {
                this.iconVisible = other.iconVisible;
            }
            if (other.zoomFrom != null) {
                this.zoomFrom = other.zoomFrom;
            }
            if (other.zoomTo != null) {
                this.zoomTo = other.zoomTo;
            }
            if (other.icon != null) {
                this.icon = other.icon;
            }
            if (other.imageSize != null) {
                this.iconSize = other.imageSize;
            }
            if (other.labelVisible != null) {
                this.labelVisible = other.labelVisible;
            }
            if (other.label != null) {
                this.label = other.label;
            }
            if (other.labelZoomFrom != null) {
                this.labelZoomFrom = other.labelZoomFrom;
            }
            if (other.labelZoomTo != null) {
                this.labelZoomTo = other.labelZoomTo;
            }
            if (other.labelMaxWidth != null) {
                this.labelMaxWidth = other.labelMaxWidth;
            }
            if (other.imageScale != null) {
                this.imageScale = other.imageScale;
            }
            if (other.markerElevation != null) {
                this.markerElevation = other.markerElevation;
            }

            // PolygonStyle
            {
                // Creates an empty group builder when none exists so the merge has a target; after
                // applyRule all five group builders exist, so build replaces every default group.
                if (this.polygonRule == null) {
                    this.polygonRule = new MapStyleDefaults.Builder();
                }
                this.polygonRule.mergeFrom(other.polygon);
            }

            // WallStyle
            {
                if (this.wallRule == null) {
                    this.wallRule = new WallStyle.Builder();
                }
                this.wallRule.mergeFrom(other.walls);
            }

            // ExtrusionStyle
            {
                if (this.extrusionRule == null) {
                    this.extrusionRule = new ExtrusionStyle.Builder();
                }
                this.extrusionRule.mergeFrom(other.extrusion);
            }

            // ModelTransform3DStyle
            {
                if (this.model3DRule == null) {
                    this.model3DRule = new ModelTransformStyle.ModelTransformStyleBuilder();
                }
                this.model3DRule.mergeFrom(other.model3D);
            }

            // Model2DStyle
            {
                if (this.model2DRule == null) {
                    this.model2DRule = new ModelStyle.ModelStyleBuilder();
                }
                this.model2DRule.mergeFrom(other.model2D);
            }

            return this;
        }

        public MPImmutableDisplayRule build() {
            // The new instance gets a random uuid and empty default groups from its initializers;
            // the steps below overwrite the uuid with ruleId and each group that has a builder.
            final MPImmutableDisplayRule result = new MPImmutableDisplayRule();

            // Rule Properties
            result.uuid = this.ruleId;

            result.visible = this.visible;
            result.iconVisible = this.iconVisible;
            result.zoomFrom = this.zoomFrom;
            result.zoomTo = this.zoomTo;
            result.icon = this.icon;
            result.imageSize = this.iconSize;

            result.labelVisible = this.labelVisible;
            result.label = this.label;
            result.labelZoomFrom = this.labelZoomFrom;
            result.labelZoomTo = this.labelZoomTo;
            result.labelMaxWidth = this.labelMaxWidth;
            result.imageScale = this.imageScale;
            result.markerElevation = this.markerElevation;

            // Without a group builder, the result keeps the empty group from its initializer.
            if (this.polygonRule != null) {
                result.polygon = this.polygonRule.build();
            }

            if (this.wallRule != null) {
                result.walls = this.wallRule.build();
            }

            if (this.extrusionRule != null) {
                result.extrusion = this.extrusionRule.build();
            }

            if (this.model3DRule != null) {
                result.model3D = this.model3DRule.build();
            }

            if (this.model2DRule != null) {
                result.model2D = this.model2DRule.build();
            }

            return result;
        }

        /**
         * This method and the other set...DisplayRule methods replace their group builder with one
         * seeded from the given style, which drops anything earlier merged into that group.
         */
        public Builder setExtrusionDisplayRule(ExtrusionStyle extrusionDisplayRule) {
            this.extrusionRule = new ExtrusionStyle.Builder(extrusionDisplayRule);
            return this;
        }

        public Builder setIcon(String imageUrl) {
            this.icon = imageUrl;
            return this;
        }

        /**
         * Replaces any size copied or merged earlier with a new size of these dimensions.
         */
        public Builder setIconSize(int width, int height) {
            this.iconSize = new MPIconSize(width, height);
            return this;
        }

        public Builder setIconVisible(boolean iconVisible) {
            this.iconVisible = iconVisible;
            return this;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        /**
         * No range check is made; any int is stored.
         */
        public Builder setLabelMaxWidth(int maxWidth) {
            this.labelMaxWidth = maxWidth;
            return this;
        }

        public Builder setLabelVisible(boolean labelVisible) {
            this.labelVisible = labelVisible;
            return this;
        }

        public Builder setLabelZoomFrom(float labelZoomFrom) {
            this.labelZoomFrom = labelZoomFrom;
            return this;
        }

        public Builder setLabelZoomTo(float labelZoomTo) {
            this.labelZoomTo = labelZoomTo;
            return this;
        }

        public Builder setModel2DDisplayRule(ModelStyle model2DDisplayRule) {
            this.model2DRule = new ModelStyle.ModelStyleBuilder(model2DDisplayRule);
            return this;
        }

        public Builder setPolygonDisplayRule(MapStyleDefaults polygonDisplayRule) {
            this.polygonRule = new MapStyleDefaults.Builder(polygonDisplayRule);
            return this;
        }

        public Builder setVisible(boolean visible) {
            this.visible = visible;
            return this;
        }

        public Builder setWallDisplayRule(WallStyle wallDisplayRule) {
            this.wallRule = new WallStyle.Builder(wallDisplayRule);
            return this;
        }

        public Builder setZoomFrom(float zoomFrom) {
            this.zoomFrom = zoomFrom;
            return this;
        }

        public Builder setZoomTo(float zoomTo) {
            this.zoomTo = zoomTo;
            return this;
        }
    }
}
