// Stand-in for the native common library com.mapspeople.micommon (libmicommon), which is not available here.
package com.mapspeople.micommon;

import java.util.ArrayList;

/**
 * An outline with holes.
 */
public class MIPolygon {
    private final MIPath outerRing;
    private final ArrayList<MIPath> innerRings;

    public MIPolygon(MIPath outerRing, ArrayList<MIPath> innerRings) {
        this.outerRing = outerRing;
        this.innerRings = innerRings;
    }

    public MIPath getOuterRing() {
        return outerRing;
    }

    public ArrayList<MIPath> getInnerRings() {
        return innerRings;
    }
}
