package com.quadarix.core;

/**
 * A point in Mercator world coordinates.
 */
final class WorldPoint {

    final double x;
    final double y;

    WorldPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
