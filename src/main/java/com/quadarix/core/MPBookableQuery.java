/*
 * Holds the filters for a bookable-location search, built through the nested Builder. Builder owns
 * one query object from the start, and each setter writes straight into it. build hands back that
 * same object. A query therefore keeps changing if its builder is used again after build.
 */
package com.quadarix.core;

import java.util.Date;

/**
 * Which bookable locations to look for: free in a time span, optionally narrowed to a venue,
 * building, floor, location, category or location type.
 */
public class MPBookableQuery {

    private Date startTime;
    private Date endTime;
    private MPVenue venue;
    private MPBuilding building;
    private Integer floorIndex;
    private MPLocation location;
    private String category;
    private String locationType;

    /**
     * Private, so Builder is the only way to create a query.
     */
    private MPBookableQuery() {
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public MPVenue getVenue() {
        return venue;
    }

    public MPBuilding getBuilding() {
        return building;
    }

    public Integer getFloorIndex() {
        return floorIndex;
    }

    public MPLocation getLocation() {
        return location;
    }

    public String getCategory() {
        return category;
    }

    public String getLocationType() {
        return locationType;
    }

    public static class Builder {
        private final MPBookableQuery query = new MPBookableQuery();

        /**
         * Both times are stored as given: nothing checks that start precedes end, or that either
         * is non-null.
         */
        public Builder setTimespan(Date startTime, Date endTime) {
            query.startTime = startTime;
            query.endTime = endTime;
            return this;
        }

        public Builder setVenue(MPVenue venue) {
            query.venue = venue;
            return this;
        }

        public Builder setBuilding(MPBuilding building) {
            query.building = building;
            return this;
        }

        public Builder setFloorIndex(Integer floorIndex) {
            query.floorIndex = floorIndex;
            return this;
        }

        public Builder setLocation(MPLocation location) {
            query.location = location;
            return this;
        }

        public Builder setCategory(String category) {
            query.category = category;
            return this;
        }

        public Builder setLocationType(String locationType) {
            query.locationType = locationType;
            return this;
        }

        /**
         * Returns the same instance on every call, never a copy.
         */
        public MPBookableQuery build() {
            return query;
        }
    }
}
