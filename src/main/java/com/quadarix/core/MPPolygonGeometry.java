package com.quadarix.core;

import com.google.gson.annotations.SerializedName;
import com.mapspeople.micommon.MICoordinate;
import com.mapspeople.micommon.MICoordinateBounds;
import com.mapspeople.micommon.MIPath;
import com.mapspeople.micommon.MIPolygon;
import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;

import java.util.ArrayList;

/**
 * A GeoJSON Polygon: rings of [lng, lat] positions, the first ring the outline and the others
 * holes. mBbox is the GeoJSON bbox [west, south, east, north], computed from the rings when the
 * JSON has none.
 */
public class MPPolygonGeometry extends MPGeometry {

    @SerializedName("coordinates")
    double[][][] mCoordinates;

    @SerializedName("bbox")
    double[] mBbox;

    private transient MPPoint position;

    MPPolygonGeometry() {
        super("Polygon", TYPE_POLYGON);
        mCoordinates = new double[0][][];
    }

    public MPPolygonGeometry(double[][][] coordinates) {
        this();
        mCoordinates = coordinates;
    }

    double[] bbox() {
        if (mBbox == null || mBbox.length < 4) {
            mBbox = ringsBbox(mCoordinates, null);
        }
        return mBbox;
    }

    /**
     * Grows bbox (or a new one when null) by every position of the rings.
     */
    static double[] ringsBbox(double[][][] rings, double[] bbox) {
        if (bbox == null) {
            bbox = new double[]{Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        }
        if (rings != null) {
            for (double[][] ring : rings) {
                for (double[] p : ring) {
                    bbox[0] = Math.min(bbox[0], p[0]);
                    bbox[1] = Math.min(bbox[1], p[1]);
                    bbox[2] = Math.max(bbox[2], p[0]);
                    bbox[3] = Math.max(bbox[3], p[1]);
                }
            }
        }
        return bbox;
    }

    /**
     * The area-weighted centroid of the outline; null when the polygon has no outline.
     */
    public MPPoint getPosition() {
        if (position == null && mCoordinates != null && mCoordinates.length > 0 && mCoordinates[0].length > 0) {
            position = ringCentroid(mCoordinates[0]);
        }
        return position;
    }

    static MPPoint ringCentroid(double[][] ring) {
        // Positions are taken relative to the first one, which keeps the products small and exact
        // enough for rooms a few meters wide.
        double x0 = ring[0][0], y0 = ring[0][1];
        double area = 0, cx = 0, cy = 0;
        for (int i = 0; i < ring.length; i++) {
            double[] p1 = ring[i];
            double[] p2 = ring[(i + 1) % ring.length];
            double x1 = p1[0] - x0, y1 = p1[1] - y0, x2 = p2[0] - x0, y2 = p2[1] - y0;
            double cross = x1 * y2 - x2 * y1;
            area += cross;
            cx += (x1 + x2) * cross;
            cy += (y1 + y2) * cross;
        }
        if (area == 0) {
            // A degenerate ring: use the mean of its positions.
            double sx = 0, sy = 0;
            for (double[] p : ring) {
                sx += p[0];
                sy += p[1];
            }
            return new MPPoint(sy / ring.length, sx / ring.length);
        }
        return new MPPoint(y0 + cy / (3 * area), x0 + cx / (3 * area));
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
        return latLng != null && polygonContains(mCoordinates, latLng.getLat(), latLng.getLng());
    }

    @Override
    public double getArea() {
        return polygonArea(mCoordinates);
    }

    /**
     * The area at a point; for a single polygon that is its whole area.
     */
    public float getSizeAt(MPLatLng latLng) {
        return (float) getArea();
    }

    public MICoordinateBounds getBounds() {
        double[] b = bbox();
        return new MICoordinateBounds(new MICoordinate(b[3], b[2]), new MICoordinate(b[1], b[0]));
    }

    public MICoordinateBounds getCoordinateBounds() {
        return getBounds();
    }

    public MPLatLngBounds getLatLngBounds() {
        double[] b = bbox();
        return new MPLatLngBounds(new MPLatLng(b[1], b[0]), new MPLatLng(b[3], b[2]));
    }

    /**
     * The polygon in the native library's form: the outline and the holes as coordinate paths.
     */
    public MIPolygon toMIPolygon() {
        MIPath outer = new MIPath(new ArrayList<>());
        ArrayList<MIPath> inner = new ArrayList<>();
        for (int i = 0; mCoordinates != null && i < mCoordinates.length; i++) {
            ArrayList<MICoordinate> path = new ArrayList<>(mCoordinates[i].length);
            for (double[] p : mCoordinates[i]) {
                path.add(new MICoordinate(p[1], p[0]));
            }
            if (i == 0) {
                outer = new MIPath(path);
            } else {
                inner.add(new MIPath(path));
            }
        }
        return new MIPolygon(outer, inner);
    }

    @Override
    public void release() {
        position = null;
    }
}
