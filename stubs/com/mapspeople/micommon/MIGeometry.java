// Stand-in for the native common library com.mapspeople.micommon (libmicommon), which is not available here.
package com.mapspeople.micommon;

/**
 * A location's position (center) and extent (bounds).
 */
public class MIGeometry {
    final MICoordinate center;
    final MICoordinateBounds bounds;

    public MIGeometry(MICoordinate center, MICoordinateBounds bounds) {
        this.center = center;
        this.bounds = bounds;
    }
}
