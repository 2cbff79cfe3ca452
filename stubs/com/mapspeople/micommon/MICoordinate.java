// Stand-in for the native common library com.mapspeople.micommon (libmicommon), which is not available here.
package com.mapspeople.micommon;

/**
 * A latitude/longitude pair in degrees.
 */
public class MICoordinate {
    private final double lat;
    private final double lng;

    public MICoordinate(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
