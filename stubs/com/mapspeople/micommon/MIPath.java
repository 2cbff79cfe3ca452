// Stand-in for the native common library com.mapspeople.micommon (libmicommon), which is not available here.
package com.mapspeople.micommon;

import java.util.ArrayList;

/**
 * A ring or line of coordinates.
 */
public class MIPath {
    private final ArrayList<MICoordinate> coordinates;

    public MIPath(ArrayList<MICoordinate> coordinates) {
        this.coordinates = coordinates;
    }

    public ArrayList<MICoordinate> getCoordinates() {
        return coordinates;
    }
}
