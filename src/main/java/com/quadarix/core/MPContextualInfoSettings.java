package com.quadarix.core;

import java.util.List;

/**
 * @hide
 */
public class MPContextualInfoSettings {

    /**
     * Instances are made only through Builder, since the constructor is package-private and the
     * fields are private with no setters.
     */
    private MPDirectionsContextualInfoScopeEnum contextualInfoScope;
    private double maxDistance;
    private List<String> categories;
    private List<String> types;

    MPContextualInfoSettings(){
    }

    /**
     * Get the pre-set categories to include into the directions response.
     *
     * @return list of categories.
     */
    public List<String> getCategories() {
        return categories;
    }

    /**
     * Get the pre-set contextualInfoScope to include into the directions response.
     *
     * @return contextualInfoScope.
     */
    public MPDirectionsContextualInfoScopeEnum getContextualInfoScope() {
        return contextualInfoScope;
    }

    /**
     * Get the pre-set max distance to include into the directions response.
     *
     * @return max distance.
     */
    public double getMaxDistance() {
        return maxDistance;
    }

    /**
     * Get the pre-set types to include into the directions response.
     *
     * @return list of types.
     */
    public List<String> getTypes() {
        return types;
    }

    /**
     * Builder for MPContextualInfoSettings.
     */
    public static class Builder {

        private List<String> categories;
        /**
         * Defaults apply when a setter is not called: scope ICON_NAME and maxDistance 5.
         * Categories and types stay null unless set.
         */
        private MPDirectionsContextualInfoScopeEnum contextualInfoScope = MPDirectionsContextualInfoScopeEnum.ICON_NAME;
        private double maxDistance = 5;
        private List<String> types;

        /**
         * Create an instance of MPContextualInfoSettings with the pre-set build values.
         *
         * @return MPContextualInfoSettings
         */
        public MPContextualInfoSettings build() {
            // Each call makes a new settings object, so the builder can be reused. The lists are
            // shared by reference, so later changes to a list given to the builder show in every
            // settings object built from it.
            MPContextualInfoSettings contextualInfoSettings = new MPContextualInfoSettings();

            contextualInfoSettings.categories = this.categories;
            contextualInfoSettings.types = this.types;
            contextualInfoSettings.maxDistance = this.maxDistance;
            contextualInfoSettings.contextualInfoScope = this.contextualInfoScope;
            return contextualInfoSettings;
        }

        /**
         * Set the categories to be included in contextual infos of the directions response.
         *
         * @param categories list of category names.
         */
        public Builder setCategories(List<String> categories) {
            this.categories = categories;
            return this;
        }

        /**
         * Set the contextual info scope to be included in contextual infos of the directions response.
         *
         * @param contextualInfoScope the scope of the contextual info.
         */
        public Builder setContextualInfoScope(MPDirectionsContextualInfoScopeEnum contextualInfoScope) {
            // A null scope is stored as given and replaces the ICON_NAME default.
            this.contextualInfoScope = contextualInfoScope;
            return this;
        }

        /**
         * Set the max distance of the contextual infos to be included in the directions response.
         *
         * @param maxDistance the max distance of the contextual infos to be included in the directions response.
         * @return MPContextualInfoSettings.Builder
         */
        public Builder setMaxDistance(double maxDistance) {
            // No range check is made, so zero or negative values are stored as given.
            this.maxDistance = maxDistance;
            return this;
        }

        /**
         * Set the types to be included in contextual infos of the directions response.
         *
         * @param types list of types.
         */
        public Builder setTypes(List<String> types) {
            this.types = types;
            return this;
        }
    }
}
