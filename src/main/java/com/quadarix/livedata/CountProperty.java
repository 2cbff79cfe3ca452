package com.quadarix.livedata;

/**
 * The "count" value of a live update (property "count").
 */
public class CountProperty {

    private final LiveUpdate update;

    CountProperty(LiveUpdate update) {
        this.update = update;
    }

    public int getCount() {
        return (int) update.numberValue("count");
    }
}
