/*
 * Holds renderer settings for collision handling, selection display rule, projection, clustering,
 * and wall and extrusion opacity, filled by the nested builder's build call. Builder setters
 * return the builder for chaining; unset fields keep the builder defaults of ALLOW_OVERLAP
 * collision handling and clustering on, while the rest stay null.
 */
package com.quadarix.core;

public class MPMapRendererConfig {
    MPCollisionHandling collisionHandling;
    MPDisplayRule selectionDisplayRule;
    MPIProjection projection;
    Boolean clusteringEnabled;
    Double wallOpacity, extrusionOpacity;

    /**
     * Package-private; a config made here rather than through the builder leaves clusteringEnabled
     * null.
     */
    MPMapRendererConfig() {}

    public MPCollisionHandling getCollisionHandling() {
        return collisionHandling;
    }

    public Double getExtrusionOpacity() {
        return extrusionOpacity;
    }

    public MPIProjection getProjection() {
        return projection;
    }

    public MPDisplayRule getSelectionDisplayRule() {
        return selectionDisplayRule;
    }

    /**
     * Null when the builder was given no wall opacity; the same holds for extrusion opacity.
     */
    public Double getWallOpacity() {
        return wallOpacity;
    }

    /**
     * Unboxes the Boolean, so it throws a NullPointerException when clusteringEnabled was never
     * set; configs from the builder always carry a value.
     */
    public boolean isClusteringEnabled() {
        return clusteringEnabled;
    }

    final static class MPMapRendererConfigBuilder {
        private MPCollisionHandling collisionHandling = MPCollisionHandling.ALLOW_OVERLAP;
        private MPDisplayRule selectionDisplayRule;
        private MPIProjection projection;
        private Boolean clusteringEnabled = true;
        private Double wallOpacity, extrusionOpacity;

        public final MPMapRendererConfigBuilder setCollisionHandling(MPCollisionHandling collisionHandling) {
            this.collisionHandling = collisionHandling;
            return this;
        }

        public final MPMapRendererConfigBuilder setWallOpacity(Double wallOpacity) {
            this.wallOpacity = wallOpacity;
            return this;
        }

        /**
         * Takes a primitive, so clustering can be switched on or off but never cleared to null.
         */
        public final MPMapRendererConfigBuilder setClusteringEnabled(boolean clusteringEnabled) {
            this.clusteringEnabled = clusteringEnabled;
            return this;
        }

        public final MPMapRendererConfigBuilder setProjection(MPIProjection projection) {
            this.projection = projection;
            return this;
        }

        public final MPMapRendererConfigBuilder setSelectionDisplayRule(MPDisplayRule selectionDisplayRule) {
            this.selectionDisplayRule = selectionDisplayRule;
            return this;
        }

        public final MPMapRendererConfigBuilder setExtrusionOpacity(Double extrusionOpacity) {
            this.extrusionOpacity = extrusionOpacity;
            return this;
        }

        /**
         * Each build returns a new config holding the builder's current values, so later setter
         * calls do not change configs already built.
         */
        public final MPMapRendererConfig build() {
            MPMapRendererConfig config = new MPMapRendererConfig();
            config.collisionHandling = this.collisionHandling;
            config.projection = this.projection;
            config.clusteringEnabled = this.clusteringEnabled;
            config.selectionDisplayRule = this.selectionDisplayRule;
            config.wallOpacity = this.wallOpacity;
            config.extrusionOpacity = this.extrusionOpacity;

            return config;
        }
    }
}
