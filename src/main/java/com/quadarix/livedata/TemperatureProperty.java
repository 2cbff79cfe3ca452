package com.quadarix.livedata;

import java.util.Locale;

/**
 * The "temperature" value of a live update (property "degreesCelsius").
 */
public class TemperatureProperty {

    private final LiveUpdate update;

    TemperatureProperty(LiveUpdate update) {
        this.update = update;
    }

    /**
     * The temperature with one decimal in the default locale's number format, e.g. "21.5°C".
     */
    public String getLocalizedString() {
        return String.format(Locale.getDefault(), "%.1f°C", update.numberValue("degreesCelsius"));
    }
}
