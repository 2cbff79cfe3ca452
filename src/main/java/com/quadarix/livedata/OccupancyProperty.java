package com.quadarix.livedata;

/**
 * The "occupancy" value of a live update: the number of people present (property "nrOfPeople").
 */
public class OccupancyProperty {

    private final LiveUpdate update;

    OccupancyProperty(LiveUpdate update) {
        this.update = update;
    }

    public int getNoOfPeople() {
        return (int) update.numberValue("nrOfPeople");
    }
}
