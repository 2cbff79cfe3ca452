package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One step of a route leg: the path it follows (geometry), its ends, distance and duration, and
 * how it is walked (travel mode, maneuver at its end, highway type and the context it runs in).
 */
public class MPRouteStep {

    @SerializedName("geometry")
    private List<MPRouteCoordinate> geometry = new ArrayList<>();

    @SerializedName("start_location")
    private MPRouteCoordinate startLocation;

    @SerializedName("end_location")
    private MPRouteCoordinate endLocation;

    @SerializedName("distance")
    private MPRouteProperty distance;

    @SerializedName("duration")
    private MPRouteProperty duration;

    @SerializedName("travel_mode")
    private String travelMode;

    @SerializedName("maneuver")
    private String maneuver;

    @SerializedName("highway")
    private String highway;

    @SerializedName("abutters")
    private String abutters;

    public MPRouteStep() {
    }

    public List<MPRouteCoordinate> getGeometry() {
        return geometry;
    }

    public void setGeometry(List<MPRouteCoordinate> geometry) {
        this.geometry = geometry;
    }

    public void addGeometry(MPRouteCoordinate coordinate) {
        geometry.add(coordinate);
    }

    public void setStartLocation(MPRouteCoordinate startLocation) {
        this.startLocation = startLocation;
    }

    public void setEndLocation(MPRouteCoordinate endLocation) {
        this.endLocation = endLocation;
    }

    /**
     * The start location, or the first geometry point when none is set.
     */
    public MPRouteCoordinate getStartPoint() {
        if (startLocation != null || geometry.isEmpty()) {
            return startLocation;
        }
        return geometry.get(0);
    }

    /**
     * The end location, or the last geometry point when none is set.
     */
    public MPRouteCoordinate getEndPoint() {
        if (endLocation != null || geometry.isEmpty()) {
            return endLocation;
        }
        return geometry.get(geometry.size() - 1);
    }

    public void setDistanceProperty(MPRouteProperty distance) {
        this.distance = distance;
    }

    public void setDurationProperty(MPRouteProperty duration) {
        this.duration = duration;
    }

    /**
     * Meters; 0 when unknown.
     */
    public double getDistance() {
        return distance != null ? distance.getValue() : 0;
    }

    /**
     * Seconds; 0 when unknown.
     */
    public double getDuration() {
        return duration != null ? duration.getValue() : 0;
    }

    public String getTravelMode() {
        return travelMode;
    }

    public void setTravelMode(String travelMode) {
        this.travelMode = travelMode;
    }

    public String getManeuver() {
        return maneuver;
    }

    public void setManeuver(String maneuver) {
        this.maneuver = maneuver;
    }

    public String getHighway() {
        return highway;
    }

    public void setHighway(String highway) {
        this.highway = highway;
    }

    public String getAbutters() {
        return abutters;
    }

    public void setAbutters(String abutters) {
        this.abutters = abutters;
    }
}
