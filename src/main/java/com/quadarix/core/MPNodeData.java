package com.quadarix.core;

import com.mapspeople.micommon.MICoordinate;
import com.mapspeople.micommon.MINode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * A node of the route graph as the router uses it: its position, the neighbouring nodes and the
 * edges leading to them, and its access data. Nodes made during routing (projected start and end
 * points) have id -1.
 */
final class MPNodeData {

    /**
     * The connection bits of an access point for each vehicle (MPTravelMode), one bit per vehicle.
     */
    static final List<Integer> vehicleAccessBits = Arrays.asList(1, 2, 4, 8);

    /**
     * For each vehicle, the bits that count when matching an access point loosely: the vehicle's
     * own bit and the walking bit.
     */
    static final List<Integer> vehicleAccessMasks = Arrays.asList(1, 3, 5, 9);

    int nodeId;
    MPRouteCoordinate coordinate;
    int boundary;
    List<String> restrictions;
    int waitTime;
    boolean allowPathOptimization;
    int connectionBits;
    HashMap<String, String> labels;
    final ArrayList<Integer> toNodesIds = new ArrayList<>();
    final ArrayList<Integer> viaEdgesIds = new ArrayList<>();
    final ArrayList<RouteEdge> edgesList = new ArrayList<>();

    MPNodeData() {
    }

    MPNodeData(MINode node) {
        this.nodeId = node.getId();
        this.coordinate = new MPRouteCoordinate(node.getCoordinate().getLat(), node.getCoordinate().getLng(), node.getZ());
    }

    /**
     * A node inside a boundary (a building); boundary 0 is outside.
     */
    boolean isIndoor() {
        return boundary != 0;
    }

    /**
     * A node where one kind of way meets another, marked by its connection bits.
     */
    boolean isAccessPoint() {
        return connectionBits != 0;
    }

    MINode toMINode() {
        return new MINode(nodeId, new MICoordinate(coordinate.getLat(), coordinate.getLng()), coordinate.getFloorIndex());
    }
}
