package com.quadarix.livedata;

import com.quadarix.core.MPPoint;

/**
 * The "position" value of a live update: where the location is now (properties "latitude",
 * "longitude" and "floorIndex").
 */
public class PositionProperty {

    static final String LATITUDE = "latitude";
    static final String LONGITUDE = "longitude";
    static final String FLOOR_INDEX = "floorIndex";

    private final LiveUpdate update;

    PositionProperty(LiveUpdate update) {
        this.update = update;
    }

    public MPPoint getPoint() {
        return new MPPoint(update.numberValue(LATITUDE), update.numberValue(LONGITUDE), getFloorIndex());
    }

    public int getFloorIndex() {
        return (int) update.numberValue(FLOOR_INDEX);
    }
}
