package com.quadarix.core;

/**
 * Point with non-integer coordinates.
 */
final class FloatPoint {

    /**
     * Both fields are package-visible and can change after construction.
     */
    public FloatPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    float x;
    float y;
}
