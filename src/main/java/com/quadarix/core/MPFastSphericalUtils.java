package com.quadarix.core;

import com.quadarix.core.models.MPLatLng;

/**
 * Fast distance math for small areas: longitudes are scaled by the cosine of a reference latitude,
 * so degrees can be compared as if the earth were flat there. Squared distances keep the order of
 * real distances, which is all the callers need.
 */
final class MPFastSphericalUtils {

    private static final double METERS_PER_DEGREE = Math.toRadians(MPGeometry.EARTH_RADIUS);

    private double lngScale;

    MPFastSphericalUtils(double referenceLatitude) {
        updateReferenceLatitude(referenceLatitude);
    }

    void updateReferenceLatitude(double latitude) {
        lngScale = Math.cos(Math.toRadians(latitude));
    }

    /**
     * Squared distance in square meters between two points near the reference latitude.
     */
    double sqrDistance(double lat1, double lng1, double lat2, double lng2) {
        double dy = (lat2 - lat1) * METERS_PER_DEGREE;
        double dx = (lng2 - lng1) * lngScale * METERS_PER_DEGREE;
        return dx * dx + dy * dy;
    }

    /**
     * Area in square meters of the rectangle between the two corners.
     */
    double area(MPLatLng southWest, MPLatLng northEast) {
        double height = (northEast.getLat() - southWest.getLat()) * METERS_PER_DEGREE;
        double width = (northEast.getLng() - southWest.getLng()) * lngScale * METERS_PER_DEGREE;
        return width * height;
    }

    /**
     * Squared distance, in squared degrees scaled to the point's latitude, from point (px, py) to
     * the segment (ax, ay)-(bx, by). x is longitude and y latitude.
     */
    static double getSquaredDistanceToLine(double px, double py, double ax, double ay, double bx, double by) {
        double scale = Math.cos(Math.toRadians(py));
        double x = px * scale, x1 = ax * scale, x2 = bx * scale;
        double dx = x2 - x1, dy = by - ay;
        double t = 0;
        double lengthSquared = dx * dx + dy * dy;
        if (lengthSquared > 0) {
            t = Math.max(0, Math.min(1, ((x - x1) * dx + (py - ay) * dy) / lengthSquared));
        }
        double cx = x1 + t * dx - x, cy = ay + t * dy - py;
        return cx * cx + cy * cy;
    }
}
