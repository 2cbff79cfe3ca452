/*
 * Axis-aligned lat/lng box; the Builder widens it point by point and build turns the extremes into
 * the south-west and north-east corners.
 */
package com.quadarix.core.models;

import androidx.annotation.NonNull;

/**
 * A latitude/longitude rectangle given by its south-west and north-east corners.
 */
public class MPLatLngBounds {

    private final MPLatLng southWest;
    private final MPLatLng northEast;

    public MPLatLngBounds(@NonNull MPLatLng southWest, @NonNull MPLatLng northEast) {
        this.southWest = southWest;
        this.northEast = northEast;
    }

    public MPLatLng getSouthWest() {
        return southWest;
    }

    public MPLatLng getNorthEast() {
        return northEast;
    }

    /**
     * The midpoint of the two corners.
     */
    public MPLatLng getCenter() {
        // Example: corners (10, 20) and (12, 24) give the center (11, 22).
        return new MPLatLng((southWest.getLat() + northEast.getLat()) / 2.0, (southWest.getLng() + northEast.getLng()) / 2.0);
    }

    /**
     * Inclusive on all four edges, so a point lying exactly on a corner or side counts as inside.
     */
    public boolean contains(@NonNull MPLatLng point) {
        return point.getLat() >= southWest.getLat() && point.getLat() <= northEast.getLat()
                && point.getLng() >= southWest.getLng() && point.getLng() <= northEast.getLng();
    }

    @NonNull
    @Override
    public String toString() {
        return "MPLatLngBounds{southWest=" + southWest + ", northEast=" + northEast + "}";
    }

    /**
     * Grows a rectangle to hold every included point.
     */
    public static final class Builder {
        /**
         * Starting at opposite infinities makes the first include set all four sides to that
         * point's coordinates.
         */
        private double south = Double.POSITIVE_INFINITY;
        private double west = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double east = Double.NEGATIVE_INFINITY;

        public Builder() {
        }

        public Builder include(@NonNull MPLatLng point) {
            south = Math.min(south, point.getLat());
            north = Math.max(north, point.getLat());
            west = Math.min(west, point.getLng());
            east = Math.max(east, point.getLng());
            return this;
        }

        /**
         * Throws IllegalStateException when no point was included.
         */
        public MPLatLngBounds build() {
            // Only true while no point has been included, since south is still +infinity and north
            // -infinity; a single point gives a box of zero size.
            if (south > north) {
                throw new IllegalStateException("no included points");
            }
            // Example: including (1, 5) and (3, 2) gives south-west (1, 2) and north-east (3, 5).
            return new MPLatLngBounds(new MPLatLng(south, west), new MPLatLng(north, east));
        }
    }
}
