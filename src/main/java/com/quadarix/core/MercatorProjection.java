/*
 * Converts latitude and longitude to Web Mercator world coordinates in the unit square.
 */
package com.quadarix.core;

import com.quadarix.core.models.MPLatLng;

final class MercatorProjection {

    final double scaleY;
    final double scaleX;

    MercatorProjection() throws IllegalArgumentException {
        scaleY = 1;
        scaleX = 1;
    }

    final WorldPoint toWorldPoint(MPLatLng latLng) {
        // Longitude from -180 to 180 maps linearly to x from 0 to 1; y is 0.5 at the equator and
        // falls northwards.
        double x = 0.5 + latLng.getLng() / 360;
        double sinLat = Math.sin(Math.toRadians(latLng.getLat()));
        double y = 0.5 - 0.5 * Math.log((1 + sinLat) / (1 - sinLat)) / (2 * Math.PI);
        return new WorldPoint(x * scaleY, y * scaleY);
    }
}
