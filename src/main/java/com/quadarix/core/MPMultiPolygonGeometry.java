/*
 * Models a GeoJSON MultiPolygon and answers position, containment, area and bounds queries over
 * all its polygons, using the ring helpers in MPGeometry. The bounding box and the position are
 * computed lazily on first use and then cached. release clears only the cached position. A
 * computed bbox stays in mBbox, which is not transient, so Gson writes it out with the geometry.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;
import com.mapspeople.micommon.MICoordinate;
import com.mapspeople.micommon.MICoordinateBounds;
import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;

/**
 * A GeoJSON MultiPolygon: a list of polygons, each a list of rings of [lng, lat] positions.
 */
public class MPMultiPolygonGeometry extends MPGeometry {

    @SerializedName("coordinates")
    double[][][][] mCoordinates;

    @SerializedName("bbox")
    double[] mBbox;

    private transient MPPoint position;

    MPMultiPolygonGeometry() {
        super("MultiPolygon", TYPE_MULTIPOLYGON);
        mCoordinates = new double[0][][][];
    }

    /**
     * A bbox read from JSON is used as is when it has at least four values. Otherwise a box is
     * merged across the polygons with ringsBbox and stored; with no polygons it is an all-zero
     * box.
     */
    private double[] bbox() {
        if (mBbox == null || mBbox.length < 4) {
            double[] b = null;
            for (double[][][] polygon : mCoordinates) {
                b = MPPolygonGeometry.ringsBbox(polygon, b);
            }
            mBbox = b != null ? b : new double[4];
        }
        return mBbox;
    }

    /**
     * The centroid of the largest polygon's outline; null when there is none.
     */
    public MPPoint getPosition() {
        if (position == null && mCoordinates != null) {
            double largest = -1;
            for (double[][][] polygon : mCoordinates) {
                double area = polygonArea(polygon);
                // A polygon with no rings, or with an empty outer ring, is skipped. Because
                // largest starts at -1, a zero-area polygon can still be chosen. The comparison is
                // strict, so when two polygons have the same area the earlier one is kept.
                if (polygon.length > 0 && polygon[0].length > 0 && area > largest) {
                    largest = area;
                    position = MPPolygonGeometry.ringCentroid(polygon[0]);
                }
            }
        }
        return position;
    }

    @Override
    public double getLat() {
        MPPoint p = getPosition();
        return p != null ? p.getLat() : 0.0;
    }

    @Override
    public double getLng() {
        MPPoint p = getPosition();
        return p != null ? p.getLng() : 0.0;
    }

    @Override
    public boolean isInside(MPLatLng latLng) {
        if (latLng == null || mCoordinates == null) {
            return false;
        }
        for (double[][][] polygon : mCoordinates) {
            if (polygonContains(polygon, latLng.getLat(), latLng.getLng())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public double getArea() {
        double area = 0;
        for (int i = 0; mCoordinates != null && i < mCoordinates.length; i++) {
            area += polygonArea(mCoordinates[i]);
        }
        return area;
    }

    /**
     * The area of the polygon that contains the point, or of the whole geometry when none does.
     */
    public float getSizeAt(MPLatLng latLng) {
        for (double[][][] polygon : mCoordinates) {
            if (polygonContains(polygon, latLng.getLat(), latLng.getLng())) {
                return (float) polygonArea(polygon);
            }
        }
        return (float) getArea();
    }

    public MICoordinateBounds getBounds() {
        double[] b = bbox();
        // The box holds [west, south, east, north], so the first corner here is built from north
        // and east and the second from south and west; getLatLngBounds builds south-west first
        // instead.
        return new MICoordinateBounds(new MICoordinate(b[3], b[2]), new MICoordinate(b[1], b[0]));
    }

    public MPLatLngBounds getLatLngBounds() {
        double[] b = bbox();
        return new MPLatLngBounds(new MPLatLng(b[1], b[0]), new MPLatLng(b[3], b[2]));
    }

    @Override
    public void release() {
        position = null;
    }
}
