// Stand-in for the native common library com.mapspeople.micommon (libmicommon), which is not available here.
package com.mapspeople.micommon;

/**
 * A route graph node: its id, position and floor (z).
 */
public class MINode {
    private final int id;
    private final MICoordinate coordinate;
    private final double z;

    public MINode(int id, MICoordinate coordinate, double z) {
        this.id = id;
        this.coordinate = coordinate;
        this.z = z;
    }

    public int getId() {
        return id;
    }

    public MICoordinate getCoordinate() {
        return coordinate;
    }

    public double getZ() {
        return z;
    }
}
