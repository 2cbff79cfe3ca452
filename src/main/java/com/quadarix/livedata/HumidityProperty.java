package com.quadarix.livedata;

import java.util.Locale;

/**
 * The "humidity" value of a live update: the relative humidity in percent (property
 * "relativeHumidity").
 */
public class HumidityProperty {

    private final LiveUpdate update;

    HumidityProperty(LiveUpdate update) {
        this.update = update;
    }

    /**
     * The humidity rounded to whole percent, e.g. "45%".
     */
    public String getRelativeHumidityString() {
        return String.format(Locale.getDefault(), "%.0f%%", update.numberValue("relativeHumidity"));
    }
}
