/*
 * An immutable pair set once by the constructor; Gson maps the fields to the "width" and "height"
 * keys.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * An icon's width and height in pixels.
 */
public class MPIconSize {

    @SerializedName("width")
    private int width;

    @SerializedName("height")
    private int height;

    public MPIconSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
