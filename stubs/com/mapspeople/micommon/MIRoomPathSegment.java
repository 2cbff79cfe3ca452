// Stand-in for the native common library com.mapspeople.micommon (libmicommon), which is not available here.
package com.mapspeople.micommon;

import java.util.ArrayList;

/**
 * The part of a path that runs through one room: the room's polygon and the path's edges in it.
 */
public class MIRoomPathSegment {
    final MIPolygon room;
    final ArrayList<MIEdge> edges;

    public MIRoomPathSegment(MIPolygon room, ArrayList<MIEdge> edges) {
        this.room = room;
        this.edges = edges;
    }
}
