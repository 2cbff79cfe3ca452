package com.quadarix.livedata;

/**
 * The "availability" value of a live update: whether the location is free (property "available").
 */
public class AvailabilityProperty {

    private final LiveUpdate update;

    AvailabilityProperty(LiveUpdate update) {
        this.update = update;
    }

    public boolean isAvailable() {
        return Boolean.TRUE.equals(update.getLiveValueForKey("available"));
    }
}
