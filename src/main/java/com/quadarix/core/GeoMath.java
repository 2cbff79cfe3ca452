/*
 * Spherical-earth helpers working in meters. destination moves a point along a bearing, while
 * haversineDistance and sphericalDistance give great-circle distances; all three use the same mean
 * earth radius. wrapValue folds values back into a range, and destination uses it to normalise its
 * result.
 */
package com.quadarix.core;

import com.quadarix.core.models.MPLatLng;

final class GeoMath {

    /**
     * Mean earth radius in meters; distances passed in and returned use the same unit.
     */
    private static final double EARTH_RADIUS_METERS = 6.371009E6;

    /**
     * bearing is in degrees. The new latitude comes from asin and the longitude offset from atan2,
     * as in the standard spherical destination-point formula.
     */
    public static MPLatLng destination(MPLatLng origin, double distance, double bearing) {

        double radius = EARTH_RADIUS_METERS;

        // Angular distance in radians, e.g. 1000 m is about 0.000157 rad.
        final double dByR = distance / radius;
        bearing = Math.toRadians(bearing);
        double oLat = Math.toRadians(origin.getLat());
        double oLng = Math.toRadians(origin.getLng());

        final double cos_dOverR = Math.cos(dByR);
        final double sin_dOverR = Math.sin(dByR);
        final double sin_oLat = Math.sin(oLat);
        final double cos_oLat = Math.cos(oLat);

        final double sin_dLat = (sin_dOverR * cos_oLat * Math.cos(bearing)) + (cos_dOverR * sin_oLat);
        final double dLat = Math.asin(sin_dLat);

        final double y = Math.sin(bearing) * sin_dOverR * cos_oLat;
        final double x = cos_dOverR - (sin_oLat * sin_dLat);

        final double dLng = Math.atan2(y, x) + oLng;

        // Folds results into [-90, 90] and [-180, 180), e.g. a longitude of 190 becomes -170.
        double lat = Math.toDegrees(dLat) >= 90 ? 90 : wrapValue(Math.toDegrees(dLat), -90, 90);
        double lng = wrapValue(Math.toDegrees(dLng), -180, 180);

        return new MPLatLng(lat, lng);
    }

    public static double haversineDistance(MPLatLng point1, MPLatLng point2) {
        double latDiff, lngDiff;
        double lat1, lat2, lng1, lng2;
        double a, c, distance;

        lat1 = point1.getLat();
        lng1 = point1.getLng();
        lat2 = point2.getLat();
        lng2 = point2.getLng();

        lngDiff = Math.toRadians(lng2 - lng1);
        latDiff = Math.toRadians(lat2 - lat1);
        lat1 = Math.toRadians(lat1);
        lat2 = Math.toRadians(lat2);
        a = haversin(latDiff) + (Math.cos(lat1) * Math.cos(lat2) * haversin(lngDiff));
        // The atan2 form keeps c accurate when a is close to 0 or 1.
        c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        distance = EARTH_RADIUS_METERS * c;
        // For example, two points one degree of latitude apart on one meridian give c = 0.0174533
        // rad, about 111195 m.
        return distance;
    }

    /**
     * Computes the same great-circle distance as haversineDistance, using asin instead of atan2,
     * so the two agree up to rounding.
     */
    public static double sphericalDistance(MPLatLng point1, MPLatLng point2) {
        double lat1 = Math.toRadians(point1.getLat());
        double lon1 = Math.toRadians(point1.getLng());
        double lat2 = Math.toRadians(point2.getLat());
        double lon2 = Math.toRadians(point2.getLng());
        double deltaLat = lat1 - lat2;
        double deltaLon = lon1 - lon2;
        double a = Math.sin((deltaLat / 2));
        double b = Math.sin((deltaLon / 2));
        double result = 2 * Math.asin(Math.sqrt(a * a + Math.cos(lat1) * Math.cos(lat2) * b * b));
        return EARTH_RADIUS_METERS * result;
    }

    //////////////////////////////////////////////////////////
    //// Utilities
    //////////////////////////////////////////////////////////

    static double wrapValue(double x, double min, double max) {

        if (x >= min && x < max) return x;

        double range = max - min;
        // Adding range before the second modulo corrects Java's negative remainders, e.g. -190 in
        // [-180, 180): -10 % 360 = -10, (360 - 10) % 360 = 350, plus -180 gives 170.
        return (range + ((x - min) % range)) % range + min;
    }

    private static double haversin(double val) {
        // The square of the sine of half the angle, equal to (1 - cos val) / 2.
        return Math.sin(val / 2) * Math.sin(val / 2);
    }

}
