/*
 * Represents one route graph edge between two nodes with its length, wait time, context, highway
 * type, floor and tags, and converts it to and from MIEdge of the micommon routing library. The
 * MIEdge constructor takes nodes, context, wait time, a lower-case type and a distance scaled by
 * 0.001. getEdge builds an MIEdge the other way on its first call and caches it. findNearestNode
 * picks whichever of the two nodes lies closest to a point by haversine distance.
 */
package com.quadarix.core;

import com.quadarix.core.models.MPLatLng;
import com.mapspeople.micommon.MIEdge;
import com.mapspeople.micommon.MIHighwayType;
import com.mapspeople.micommon.MINode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class RouteEdge {
    List<String> tags;

    MPNodeData[] nodes; // all edges hold two nodes (from is index 0, to is index 1)

    int waitTime;

    float distance;

    String context;

    String highwayType;

    /**
     * Not copied by the copy constructor, which sets it to -1.
     */
    int floorIndex;

    /**
     * MIEdge cached by getEdge; the copy constructor shares the same instance.
     */
    private MIEdge edge;

    RouteEdge() {
        tags = new ArrayList<>();
        waitTime = 0;
        nodes = new MPNodeData[]{null,null};// start node and end node
    }


    /**
     * Find the edge node (start / end) nearest to location
     *
     * @param location The coordinate location
     * @return A MPNodeData reference to the node, or null of no node nearest the supplied location could be determined.
     */
    final MPNodeData findNearestNode(final MPPoint location) {
        if (null == nodes) {
            return null;
        }

        double minelDistance = Double.MAX_VALUE;
        MPNodeData nearestNode = null;

        for (MPNodeData node : nodes) {
            final MPRouteCoordinate coordinate = node.coordinate;
            // A node without a coordinate makes the whole lookup return null, even when the other
            // node was nearer.
            if (null == coordinate)
                return null;
            final MPLatLng coordLatLng = coordinate.getLatLng();
            final MPLatLng locationLatLng = location.getLatLng();
            final double distance = GeoMath.haversineDistance(coordLatLng, locationLatLng);

            // The comparison is strict, so on equal distances the start node wins.
            if (distance < minelDistance) {
                minelDistance = distance;
                nearestNode = node;
            }
        }

        return nearestNode;
    }

    /**
     * Get edge start node.
     *
     * @return the start node
     */
    public final MPNodeData getStartNode() {
        if (null == nodes || nodes.length < 2)
            return null;
        return nodes[0];
    }

    /**
     * Get edge end node.
     *
     * @return the end node
     */
    public final MPNodeData getEndNode() {
        if (null == nodes || nodes.length < 2)
            return null;
        return nodes[1];
    }

    RouteEdge(RouteEdge other) {
        tags = new ArrayList<>();
        nodes = new MPNodeData[]{null,null};// start node and end node
        // floorIndex is reset to -1 rather than copied from other.
        floorIndex = -1;

        distance = other.distance;
        context = other.context;
        highwayType = other.highwayType;
        waitTime = other.waitTime;
        edge = other.edge;

        if (null != other.tags)
            tags.addAll(other.tags);
        // The array clone is shallow: the copy gets its own array but shares the MPNodeData
        // objects.
        nodes = other.nodes.clone();
    }

    public final MIEdge getEdge() {
        if (null == edge) {
            // Truncates to an int, e.g. distance 0.0125 gives 12.
            final int meters = (int)(distance * 1000.0);
            final MINode u = getStartNode().toMINode();
            final MINode v = getEndNode().toMINode();
            MIHighwayType type = MIHighwayType.UNCLASSIFIED;

            // Matching ignores case under the root locale; unknown types stay UNCLASSIFIED.
            switch (highwayType.toLowerCase(Locale.ROOT)) {
                case "residential":
                    type = MIHighwayType.RESIDENTIAL;
                    break;
                case "service":
                    type = MIHighwayType.SERVICE;
                    break;
                case "footway":
                    type = MIHighwayType.FOOTWAY;
                    break;
                case "steps":
                    type = MIHighwayType.STEPS;
                    break;
                case "ramp":
                    type = MIHighwayType.RAMP;
                    break;
                case "elevator":
                    type = MIHighwayType.ELEVATOR;
                    break;
                case "escalator":
                    type = MIHighwayType.ESCALATOR;
                    break;
                case "travelator":
                    type = MIHighwayType.TRAVELATOR;
                    break;
                case "wheelchairramp":
                    type = MIHighwayType.WHEELCHAIRRAMP;
                    break;
                case "wheelchairlift":
                    type = MIHighwayType.WHEELCHAIRLIFT;
                    break;
                case "ladder":
                    type = MIHighwayType.LADDER;
                    break;
            }

            edge = new MIEdge(u, v, type, meters, context, waitTime);
        }
        return edge;
    }

    public RouteEdge(MIEdge edge) {
        // u becomes the start node at index 0 and v the end node at index 1.
        this.nodes = new MPNodeData[] {new MPNodeData(edge.getU()), new MPNodeData(edge.getV())};
        this.context = edge.getContext();
        this.waitTime = edge.getWaittime();
        this.highwayType = edge.getHighwayType().toString().toLowerCase(Locale.ROOT);
        // Scales by 0.001, the inverse of getEdge's factor 1000, so a round trip keeps the
        // distance up to truncation; tags stays null with this constructor, unlike the others.
        this.distance = edge.getDistance() * 0.001f;
    }
}
