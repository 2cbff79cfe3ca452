// Stand-in for the native common library com.mapspeople.micommon (libmicommon), which is not available here.
package com.mapspeople.micommon;

public class MICoordinateBounds {
    private final MICoordinate northeast;
    private final MICoordinate southwest;

    public MICoordinateBounds(MICoordinate northeast, MICoordinate southwest) {
        this.northeast = northeast;
        this.southwest = southwest;
    }

    public MICoordinate getNortheast() {
        return northeast;
    }

    public MICoordinate getSouthwest() {
        return southwest;
    }

    /**
     * True when the two rectangles share at least one point.
     */
    boolean intersects(MICoordinateBounds other) {
        return other.southwest.getLat() <= northeast.getLat() && other.northeast.getLat() >= southwest.getLat()
                && other.southwest.getLng() <= northeast.getLng() && other.northeast.getLng() >= southwest.getLng();
    }
}
