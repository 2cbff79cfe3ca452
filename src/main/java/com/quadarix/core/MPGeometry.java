package com.quadarix.core;

import com.google.gson.annotations.SerializedName;
import com.quadarix.core.models.MPLatLng;

/**
 * A GeoJSON geometry. geometryType tells the kind apart without instanceof: 0 point, 4 polygon,
 * 5 multi-polygon. Coordinates in GeoJSON are [lng, lat].
 */
public abstract class MPGeometry {

    static final int TYPE_POINT = 0;
    static final int TYPE_POLYGON = 4;
    static final int TYPE_MULTIPOLYGON = 5;

    /**
     * Earth radius in meters, as used for distances and areas.
     */
    static final double EARTH_RADIUS = 6371009.0;

    @SerializedName("type")
    String type;

    transient int geometryType;

    MPGeometry(String type, int geometryType) {
        this.type = type;
        this.geometryType = geometryType;
    }

    public int getIType() {
        return geometryType;
    }

    /**
     * Latitude of the geometry's position (the point itself, or a polygon's center).
     */
    public abstract double getLat();

    public abstract double getLng();

    public abstract boolean isInside(MPLatLng latLng);

    public boolean isInside(MPPoint point) {
        return isInside(point.getLatLng());
    }

    /**
     * Area in square meters; 0 for a point.
     */
    public abstract double getArea();

    /**
     * This geometry as a GeoJSON Feature with empty properties.
     */
    public String toGeoJSONFeature() {
        return "{\"type\":\"Feature\",\"geometry\":" + MPJsonParser.toJson(this) + ",\"properties\":{}}";
    }

    /**
     * Drops data derived from the coordinates; it is computed again when next needed.
     */
    public void release() {
    }

    /**
     * Area of one ring on the sphere, in square meters, always positive.
     */
    static double ringArea(double[][] ring) {
        if (ring == null || ring.length < 3) {
            return 0;
        }
        double sum = 0;
        for (int i = 0; i < ring.length; i++) {
            double[] p1 = ring[i];
            double[] p2 = ring[(i + 1) % ring.length];
            sum += Math.toRadians(p2[0] - p1[0]) * (2 + Math.sin(Math.toRadians(p1[1])) + Math.sin(Math.toRadians(p2[1])));
        }
        return Math.abs(sum * EARTH_RADIUS * EARTH_RADIUS / 2.0);
    }

    /**
     * Even-odd test of the point against one ring.
     */
    static boolean ringContains(double[][] ring, double lat, double lng) {
        boolean inside = false;
        if (ring == null) {
            return false;
        }
        for (int i = 0, j = ring.length - 1; i < ring.length; j = i++) {
            double xi = ring[i][0], yi = ring[i][1];
            double xj = ring[j][0], yj = ring[j][1];
            if (((yi > lat) != (yj > lat)) && (lng < (xj - xi) * (lat - yi) / (yj - yi) + xi)) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Inside the outer ring (index 0) and outside every hole.
     */
    static boolean polygonContains(double[][][] rings, double lat, double lng) {
        if (rings == null || rings.length == 0 || !ringContains(rings[0], lat, lng)) {
            return false;
        }
        for (int i = 1; i < rings.length; i++) {
            if (ringContains(rings[i], lat, lng)) {
                return false;
            }
        }
        return true;
    }

    static double polygonArea(double[][][] rings) {
        if (rings == null || rings.length == 0) {
            return 0;
        }
        double area = ringArea(rings[0]);
        for (int i = 1; i < rings.length; i++) {
            area -= ringArea(rings[i]);
        }
        return Math.max(area, 0);
    }
}
