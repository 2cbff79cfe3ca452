// Stand-in for the native common library com.mapspeople.micommon (libmicommon), which is not available here.
package com.mapspeople.micommon;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Path smoothing through rooms. This stand-in does not optimize: it returns the segments' edges
 * unchanged, in order.
 */
public class MIPathOptimization {

    private MIPathOptimization() {
    }

    public static MIPathOptimization create() {
        return new MIPathOptimization();
    }

    public List<MIEdge> optimizePathEx(ArrayList<MIRoomPathSegment> segments, EnumSet<MIPathOptimizationStrategy> strategies, float tolerance) {
        List<MIEdge> edges = new ArrayList<>();
        for (MIRoomPathSegment segment : segments) {
            edges.addAll(segment.edges);
        }
        return edges;
    }
}
