package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * A route quantity: its value (meters or seconds), the text to show for it, and its time zone
 * where the value is a time.
 */
public class MPRouteProperty {

    @SerializedName("value")
    private double value;

    @SerializedName("text")
    private String text;

    @SerializedName("time_zone")
    private String timeZone;

    public MPRouteProperty(double value, String text, String timeZone) {
        this.value = value;
        this.text = text;
        this.timeZone = timeZone;
    }

    public double getValue() {
        return value;
    }

    public String getText() {
        return text;
    }

    public String getTimeZone() {
        return timeZone;
    }
}
