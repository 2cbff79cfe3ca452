/*
 * Holds one leg's steps, totals and end coordinates, either mapped from the routing JSON or
 * assembled on the device through the five-argument constructor. The transient fromServer flag is
 * not serialized and can only be set from inside the package.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A part of a route, split where the route changes floor or context. fromServer tells a leg from
 * the routing service from one calculated on the device.
 */
public class MPRouteLeg {

    /**
     * Starts as an empty list, so a leg made by the no-argument constructor, or parsed from JSON
     * that omits steps, still returns a list.
     */
    @SerializedName("steps")
    private List<MPRouteStep> steps = new ArrayList<>();

    @SerializedName("distance")
    private MPRouteProperty distance;

    @SerializedName("duration")
    private MPRouteProperty duration;

    @SerializedName("start_location")
    private MPRouteCoordinate startCoordinate;

    @SerializedName("end_location")
    private MPRouteCoordinate endCoordinate;

    /**
     * Transient, so Gson never writes it and a parsed leg keeps false until setFromServer is
     * called.
     */
    private transient boolean fromServer;

    public MPRouteLeg() {
    }

    public MPRouteLeg(float distance, float duration, MPPoint start, MPPoint end, List<MPRouteStep> steps) {
        // Device-made legs carry no display text or time zone: the text is empty and the time zone
        // null.
        this.distance = new MPRouteProperty(distance, "", null);
        this.duration = new MPRouteProperty(duration, "", null);
        this.startCoordinate = new MPRouteCoordinate(start);
        this.endCoordinate = new MPRouteCoordinate(end);
        // The list is stored as given, not copied, so later changes by the caller show in the leg.
        this.steps = steps;
    }

    public List<MPRouteStep> getSteps() {
        return steps;
    }

    public MPRouteProperty getDistance() {
        return distance;
    }

    public void setDistance(MPRouteProperty distance) {
        this.distance = distance;
    }

    public MPRouteProperty getDuration() {
        return duration;
    }

    public void setDuration(MPRouteProperty duration) {
        this.duration = duration;
    }

    public MPRouteCoordinate getStartCoordinate() {
        return startCoordinate;
    }

    public void setStartCoordinate(MPRouteCoordinate startCoordinate) {
        this.startCoordinate = startCoordinate;
    }

    public MPRouteCoordinate getEndCoordinate() {
        return endCoordinate;
    }

    public void setEndCoordinate(MPRouteCoordinate endCoordinate) {
        this.endCoordinate = endCoordinate;
    }

    public boolean isFromServer() {
        return fromServer;
    }

    void setFromServer(boolean fromServer) {
        this.fromServer = fromServer;
    }
}
