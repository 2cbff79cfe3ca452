/*
 * Keeps the position as a GeoJSON [lng, lat] array, the only field Gson writes, and the floor as a
 * transient int, so a parsed point has floor 0. Getters swap the order back. Equality, hashing,
 * toString and the coordinate string include the floor, while distanceTo and isInside ignore it.
 */
package com.quadarix.core;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.mapspeople.micommon.MICoordinate;
import com.mapspeople.micommon.MICoordinateBounds;
import com.quadarix.core.models.MPLatLng;

import java.util.Locale;

/**
 * A GeoJSON Point with a floor index. The floor is not part of the GeoJSON form; Integer.MAX_VALUE
 * means any floor.
 */
public class MPPoint extends MPGeometry {

    @SerializedName("coordinates")
    private double[] coordinates;

    private transient int floorIndex;

    MPPoint() {
        super("Point", TYPE_POINT);
        coordinates = new double[]{0.0, 0.0};
    }

    public MPPoint(double lat, double lng) {
        this(lat, lng, 0.0);
    }

    public MPPoint(double lat, double lng, double floorIndex) {
        super("Point", TYPE_POINT);
        // Longitude comes first, as GeoJSON orders it, so getLat reads index 1 and getLng index 0.
        this.coordinates = new double[]{lng, lat};
        // The cast drops the fraction toward zero: 2.7 becomes floor 2 and -0.5 becomes 0.
        this.floorIndex = (int) floorIndex;
    }

    public MPPoint(@NonNull MPPoint point) {
        // Runs through the full constructor, so the copy gets its own coordinates array.
        this(point.getLat(), point.getLng(), point.floorIndex);
    }

    @Override
    public double getLat() {
        return coordinates[1];
    }

    @Override
    public double getLng() {
        return coordinates[0];
    }

    public int getFloorIndex() {
        return floorIndex;
    }

    public void setFloorIndex(int floorIndex) {
        this.floorIndex = floorIndex;
    }

    public MPLatLng getLatLng() {
        return new MPLatLng(getLat(), getLng());
    }

    public void setLatLng(MPLatLng latLng) {
        // Swaps in a new array rather than writing into the old one; the floor stays as it was.
        this.coordinates = new double[]{latLng.getLng(), latLng.getLat()};
    }

    /**
     * Great-circle distance in meters; floors are not considered.
     */
    public double distanceTo(MPPoint other) {
        double lat1 = Math.toRadians(getLat());
        double lat2 = Math.toRadians(other.getLat());
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(other.getLng() - getLng());
        // a is the haversine of the central angle. The min below clamps rounding that could push
        // sqrt(a) past 1, where asin would return NaN, for example for two nearly antipodal
        // points.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    public MICoordinate toCoordinate() {
        return new MICoordinate(getLat(), getLng());
    }

    /**
     * A point's bounds are the point itself.
     */
    public MICoordinateBounds getCoordinateBounds() {
        return new MICoordinateBounds(toCoordinate(), toCoordinate());
    }

    /**
     * "lat,lng,floor", as the routing service takes it.
     */
    public String toCoordinateString() {
        return String.format(Locale.ROOT, "%s,%s,%d", FormatUtils.formatCoordinate(getLat()), FormatUtils.formatCoordinate(getLng()), floorIndex);
    }

    @Override
    public boolean isInside(MPLatLng latLng) {
        // Uses exact double equality, so only the very same position matches, on any floor.
        return latLng != null && latLng.getLat() == getLat() && latLng.getLng() == getLng();
    }

    @Override
    public double getArea() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MPPoint)) {
            return false;
        }
        MPPoint other = (MPPoint) o;
        // Double.compare, unlike ==, counts NaN equal to NaN and 0.0 unequal to -0.0.
        return Double.compare(getLat(), other.getLat()) == 0 && Double.compare(getLng(), other.getLng()) == 0 && floorIndex == other.floorIndex;
    }

    @Override
    public int hashCode() {
        return getLatLng().hashCode() * 31 + floorIndex;
    }

    @NonNull
    @Override
    public String toString() {
        return "MPPoint{lat=" + getLat() + ", lng=" + getLng() + ", floorIndex=" + floorIndex + "}";
    }
}
