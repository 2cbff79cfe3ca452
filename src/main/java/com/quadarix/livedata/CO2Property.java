package com.quadarix.livedata;

/**
 * The "co2" value of a live update: the concentration in parts per million (property "ppm").
 */
public class CO2Property {

    private final LiveUpdate update;

    CO2Property(LiveUpdate update) {
        this.update = update;
    }

    public double getPPM() {
        return update.numberValue("ppm");
    }
}
