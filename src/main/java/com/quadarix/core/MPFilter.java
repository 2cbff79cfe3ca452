package com.quadarix.core;

import com.mapspeople.micommon.MIFilter;

/**
 * Which locations a search keeps: those within a map extent, on a floor, and searchable unless
 * that status is ignored.
 */
public class MPFilter {

    final MIFilter criteria = new MIFilter();

    public MPFilter() {
    }

    /**
     * The names of the criteria that are set, comma separated, for the search analytics event.
     */
    final String getParametersString() {
        StringBuilder names = new StringBuilder();
        if (criteria.bounds != null) {
            names.append("mapExtend");
        }
        if (criteria.floorIndex != Integer.MAX_VALUE) {
            names.append(names.length() > 0 ? "," : "").append("floorIndex");
        }
        if (criteria.ignoreSearchableStatus) {
            names.append(names.length() > 0 ? "," : "").append("ignoreLocationSearchableStatus");
        }
        return names.toString();
    }

    public static class Builder {
        private final MPFilter filter = new MPFilter();

        public Builder() {
        }

        public Builder setMapExtend(MPMapExtend mapExtend) {
            filter.criteria.bounds = mapExtend != null ? mapExtend.toCoordinateBounds() : null;
            return this;
        }

        /**
         * Integer.MAX_VALUE means any floor.
         */
        public Builder setFloorIndex(int floorIndex) {
            filter.criteria.floorIndex = floorIndex;
            return this;
        }

        public Builder setIgnoreLocationSearchableStatus(boolean ignore) {
            filter.criteria.ignoreSearchableStatus = ignore;
            return this;
        }

        public MPFilter build() {
            return filter;
        }
    }
}
