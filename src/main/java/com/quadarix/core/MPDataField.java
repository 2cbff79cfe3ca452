package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * A custom field value; its text is what is shown for it.
 */
public class MPDataField {

    @SerializedName("value")
    private String value;

    @SerializedName("text")
    private String text;

    public MPDataField(String value, String text) {
        this.value = value;
        this.text = text;
    }

    public String getValue() {
        return value != null ? value : "";
    }

    public String getText() {
        return text;
    }
}
