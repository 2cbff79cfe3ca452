/*
 * Holds four pixel insets of the map view, fixed at construction and read back through getters.
 */
package com.quadarix.core;

/**
 * Insets of the map view in pixels.
 */
final class MapPadding {

    private final int start;
    private final int top;
    private final int end;
    private final int bottom;

    /**
     * Arguments go in start, top, end, bottom order; no value is checked, so negatives are kept as
     * given.
     */
    MapPadding(int start, int top, int end, int bottom) {
        this.start = start;
        this.top = top;
        this.end = end;
        this.bottom = bottom;
    }

    final int getStart() {
        return start;
    }

    final int getTop() {
        return top;
    }

    final int getEnd() {
        return end;
    }

    final int getBottom() {
        return bottom;
    }
}
