package com.quadarix.core;

/**
 * Where a layer of a marker icon is placed on the icon.
 */
public enum MPAlign {
    CENTER,
    CENTER_LEFT,
    CENTER_RIGHT,
    CENTER_TOP,
    CENTER_BOTTOM,
    RIGHT_TOP,
    RIGHT_BOTTOM,
    LEFT_BOTTOM
}
