/*
 * Holds a route position whose JSON names (lat, lng, zLevel, floor_name) map straight onto
 * package-visible fields, with the floor index kept as a float. Constructors copy from a point or
 * from another coordinate, and bearing derives a compass direction between two coordinates.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;
import com.quadarix.core.models.MPLatLng;

/**
 * A position along a route: latitude, longitude, floor index and floor name.
 */
public class MPRouteCoordinate {

    @SerializedName("lat")
    double latitude;

    @SerializedName("lng")
    double longitude;

    @SerializedName("zLevel")
    float floorIndex;

    @SerializedName("floor_name")
    String floorName;

    public MPRouteCoordinate() {
    }

    public MPRouteCoordinate(double lat, double lng, double floorIndex) {
        this.latitude = lat;
        this.longitude = lng;
        // Narrowing to float keeps whole floor numbers exact but may round other fractions.
        this.floorIndex = (float) floorIndex;
    }

    public MPRouteCoordinate(MPPoint point) {
        this(point.getLat(), point.getLng(), point.getFloorIndex());
    }

    public MPRouteCoordinate(MPRouteCoordinate coordinate) {
        this(coordinate.latitude, coordinate.longitude, coordinate.floorIndex);
        // The floor name is not a constructor parameter, so it is copied separately; the point
        // constructor leaves it null.
        this.floorName = coordinate.floorName;
    }

    public double getLat() {
        return latitude;
    }

    public void setLat(double lat) {
        this.latitude = lat;
    }

    public double getLng() {
        return longitude;
    }

    public void setLng(double lng) {
        this.longitude = lng;
    }

    public float getFloorIndex() {
        return floorIndex;
    }

    public void setFloorIndex(float floorIndex) {
        this.floorIndex = floorIndex;
    }

    public String getFloorName() {
        return floorName;
    }

    public void setFloorName(String floorName) {
        this.floorName = floorName;
    }

    public MPLatLng getLatLng() {
        return new MPLatLng(latitude, longitude);
    }

    /**
     * The initial bearing from this coordinate to the other, in degrees 0-360 clockwise from north.
     */
    public double bearing(MPRouteCoordinate other) {
        double lat1 = Math.toRadians(latitude);
        double lat2 = Math.toRadians(other.latitude);
        double dLng = Math.toRadians(other.longitude - longitude);
        // y and x are the east and north parts of the initial direction on the sphere. atan2 gives
        // -180 to 180 degrees, and adding 360 then taking the remainder maps that to 0 up to but
        // not including 360; for example, -90 becomes 270, which is west.
        double y = Math.sin(dLng) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
        return (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
    }
}
