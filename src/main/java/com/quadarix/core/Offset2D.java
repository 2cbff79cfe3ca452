package com.quadarix.core;

/**
 * A screen offset in pixels.
 */
final class Offset2D {

    double x;
    double y;

    Offset2D(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
