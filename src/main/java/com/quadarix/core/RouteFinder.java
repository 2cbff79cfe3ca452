/*
 * Builds per-graph node and edge tables from a graph provider and runs a Dijkstra-style search
 * over them. load must run first: it fills the static nodesByKey, edgesByKey and nodeListByKey
 * maps and sets initialized, and each constructor call reads those maps. The search also reads
 * virtual nodes and edges from nodeCache and edgeCache, whose indices follow the real ones. The
 * constructor expands outward from the destination. For each node it reaches, it records the cost,
 * the next node toward the destination and the connecting edge. buildPath follows those links from
 * a start node, and toEdgePath maps the resulting node list to edges.
 */
package com.quadarix.core;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;

final class RouteFinder {

    /**
     * Virtual edges and nodes per graph key, looked up by an index at or above that graph's real
     * edge or node count; smaller indices go to the real arrays instead.
     */
    private static final HashMap<String, SparseArray<RouteEdge>> edgeCache = new HashMap<>();
    private static final HashMap<String, SparseArray<MPNodeData>> nodeCache = new HashMap<>();

    private static HashMap<String, MPNodeData[]> nodesByKey;
    private static HashMap<String, RouteEdge[]> edgesByKey;
    private static HashMap<String, List<MPNodeData>> nodeListByKey;
    private static GraphResponse graphProvider;
    private static boolean initialized = false;
    /**
     * One PathNode per real and virtual index, filled by the constructor; it stays null when the
     * constructor returns early, which makes buildPath return null.
     */
    private PathNode[] nodes = null;
    private int destNodeId = -1;

    RouteFinder(int destNodeId, String graphKey, List<String> userAccess, List<String> userRoles) {

        int nodeCount;
        int edgeCount;
        int nodeAndVirtualCount;
        GraphResponse routeProvider = graphProvider;

        // Nothing is computed when load has not run, the key is unknown or no provider is set.
        if (!initialized || !nodesByKey.containsKey(graphKey) || routeProvider == null) {
            return;
        }

        RouteEdge[] graphEdges = edgesByKey.get(graphKey);
        MPNodeData[] graphNodes = nodesByKey.get(graphKey);
        SparseArray<RouteEdge> virtualEdges = edgeCache.get(graphKey);
        SparseArray<MPNodeData> virtualNodes = nodeCache.get(graphKey);

        nodeCount = graphNodes.length;
        edgeCount = graphEdges.length;
        // Virtual indices follow the real ones: with 40 real nodes and 2 virtual nodes, goalTree
        // has 42 slots and the virtual nodes must sit at keys 40 and 41.
        nodeAndVirtualCount = nodeCount + (virtualNodes == null ? 0 : virtualNodes.size());

        // Set up the data arrays
        PathNode[] goalTree = new PathNode[nodeAndVirtualCount];
        RouteGraph graph = routeProvider.findGraph(graphKey);

        // set up a priority queue
        int capacity = 128;
        PriorityQueue<PathNode> queue = new PriorityQueue<>(capacity, (o1, o2) -> Double.compare((o1).cost, (o2).cost));

        nodes = goalTree;
        this.destNodeId = destNodeId;

        // predecessor is set to each node's own data, which buildPath later reads back as that
        // node.
        for (int i = 0; i < nodeAndVirtualCount; i++) {
            goalTree[i] = new PathNode();
            goalTree[i].index = i;
            goalTree[i].predecessor = getNodeData(graphNodes, virtualNodes, nodeCount, i);
        }

        boolean avoidStairs = false;

        // The flag is set when userAccess lists steps, ladder or escalator. While it is set, edges
        // of those three types cost 300 more; while it is clear, wheelchair lift and ramp edges
        // cost 300 more instead.
        if (userAccess.contains("steps") || userAccess.contains("ladder") || userAccess.contains("escalator")) {
            avoidStairs = true;
        }

        // Put the destination node at the front of the queue
        PathNode pathNode = goalTree[destNodeId];
        pathNode.cost = 0;
        queue.add(pathNode);

        // Process nodes
        for (int i = 0; i < nodeAndVirtualCount && queue.size() != 0; i++) {

            pathNode = queue.poll();
            int idx = pathNode == null ? -1 : pathNode.index;
            // A null poll, or a polled node whose cost is still Double.MAX_VALUE, ends the whole
            // search at once.
            if (idx < 0 || goalTree[idx].cost == Double.MAX_VALUE) {
                return;
            }

            goalTree[idx].visited = true;

            MPNodeData currentNodeData = getNodeData(graphNodes, virtualNodes, nodeCount, idx);

            if (currentNodeData == null) {
                continue;
            }

            int connectedNodeIdxList = currentNodeData.toNodesIds.size();

            for (int toNodeIndex = 0; toNodeIndex < connectedNodeIdxList; toNodeIndex++) {
                int neighbourNodeID = currentNodeData.toNodesIds.get(toNodeIndex);
                int edgeId = currentNodeData.viaEdgesIds.get(toNodeIndex);
                PathNode neighbour = goalTree[neighbourNodeID];

                // A restricted real neighbour is marked visited before relaxation, so it is never
                // given a cost or queued; virtual nodes and edges never count as restricted.
                if (isNodeRestricted(neighbour.index, userRoles, graph, nodeCount)) {
                    neighbour.visited = true;
                }

                if (!isEdgeRestricted(edgeId, userRoles, graph, edgeCount)) {
                    double edgeLength = getEdgeLength(edgeId, graph, edgeCount, virtualEdges);
                    String highwayType = getEdgeType(edgeId, graph, edgeCount, virtualEdges);
                    String highway = getEdgeType(edgeId, graph, edgeCount, virtualEdges);
                    double speed = MPHighway.toSpeed(highway);
                    // Worked example: if toSpeed returns 4 for an edge of length 12, cost starts
                    // at 3. A gate on the neighbour makes it 5, and a node wait of 6 plus an edge
                    // wait of 4 then makes it 15.
                    double cost = edgeLength / (speed * 1.0d);
                    int waitTime = getWaitTime(neighbourNodeID, graph, nodeCount, virtualNodes) + getEdgeCost(edgeId, graph, edgeCount, virtualEdges);

                    // Virtual neighbours get an empty barrier name, so no gate penalty applies to
                    // them.
                    String nodeBarrier = getNodeType(neighbourNodeID, graph, nodeCount);
                    if (nodeBarrier.equals("gate")) {
                        cost += 2;
                    } else if (nodeBarrier.equals("gateElevator")) {
                        cost += 20;
                    }

                    if (avoidStairs && (highwayType.equals("steps") || highwayType.equals("ladder") || highwayType.equals("escalator"))) {
                        cost += 300;
                    }

                    if (!avoidStairs && (highwayType.equals("wheelchairlift") || highwayType.equals("wheelchairramp"))) {
                        cost += 300;
                    }

                    // Only a positive combined wait is added; a zero or negative sum leaves the
                    // cost as it is.
                    if (waitTime > 0) {
                        cost += waitTime;
                    }

                    if (!neighbour.visited && neighbour.cost > (goalTree[idx].cost + cost)) {
                        neighbour.cost = (goalTree[idx].cost + cost);
                        // successor records the node just expanded, one step closer to the
                        // destination, and heapEntry records the edge joining the two; buildPath
                        // and toEdgePath read these.
                        neighbour.successor = getNodeData(graphNodes, virtualNodes, nodeCount, idx);
                        neighbour.heapEntry = getEdge(graphEdges, virtualEdges, edgeCount, edgeId);

                        // A neighbour already in the queue is re-inserted so it is ordered by its new cost.
                        queue.remove(neighbour);
                        queue.add(neighbour);
                    }
                }
            }
        }
    }

    /**
     * Indices at or above edgeCount resolve through virtualEdges and lower ones through the graph.
     * getEdgeCost, getWaitTime, getEdgeLength, getEdge and getNodeData use the same split. They
     * dereference the virtual entry directly, so one must exist for each such index.
     */
    private String getEdgeType(int edgeID, RouteGraph graph, int edgeCount, SparseArray<RouteEdge> virtualEdges) {
        String highwayType;

        if (edgeID >= edgeCount) {
            RouteEdge edge = virtualEdges.get(edgeID);
            highwayType = edge.highwayType;
        } else {
            highwayType = graph.getEdgeHighway(edgeID);
        }
        return highwayType;
    }

    private int getEdgeCost(int edgeId, RouteGraph graph, int edgeCount, SparseArray<RouteEdge> virtualEdges) {
        int cost;
        if (edgeId >= edgeCount) {
            RouteEdge edge = virtualEdges.get(edgeId);
            cost = edge.waitTime;
        } else {
            cost = graph.getEdgeWaitTime(edgeId);
        }

        return cost;
    }

    private int getWaitTime(int neighbour, RouteGraph graph, int nodeCount, SparseArray<MPNodeData> virtualNodes) {
        int cost;
        if (neighbour >= nodeCount) {
            MPNodeData node = virtualNodes.get(neighbour);
            cost = node.waitTime;
        } else {
            cost = graph.getNodeWaitTime(neighbour);
        }

        return cost;
    }

    /**
     * All three lookup maps are replaced on every call, which drops graphs from an earlier load.
     * Within one load, a later graph with the same id overwrites an earlier one.
     */
    public static void load(GraphResponse response) {
        graphProvider = response;

        RouteGraph[] graphTable = graphProvider.getGraphs();
        int count = (graphTable != null ? graphTable.length : 0);
        nodesByKey = new HashMap<>(count);
        edgesByKey = new HashMap<>(count);
        nodeListByKey = new HashMap<>();
        if (graphTable != null) {
            for (RouteGraph graph : Collections.synchronizedList(Arrays.asList(graphTable))) {
                int nodeCount = graph.getNodeData().length;
                MPNodeData[] nodes = new MPNodeData[nodeCount];
                RouteEdge[] edges = new RouteEdge[graph.getEdgeData().length];
                List<MPNodeData> indoorNodes = new ArrayList<>();

                int edgeCount = graph.getEdgeData().length;
                for (int v = 0; v < edgeCount; v++) {
                    // Each consecutive pair of endpoints is linked both ways. For endpoints 3, 7,
                    // 9, node 7 gains neighbours 3 and 9, both via edge v, and edges[v].nodes
                    // becomes nodes 3, 7 and 9.
                    int[] edgeList = graph.getEdgeEndpoints(v);

                    edges[v] = new RouteEdge();
                    edges[v].nodes = new MPNodeData[edgeList.length];

                    edges[v].floorIndex = v;
                    edges[v].context = graph.getEdgeContext(v);
                    AccessRestriction[] accessList = graph.edgeAccess;
                    List mapAccessList = null;

                    if (accessList != null) {
                        // The restriction map is built once per graph from edgeAccess and reused
                        // for its later edges; an edge without an entry gets null tags.
                        if (graph.edgeAccessMap == null) {
                            graph.edgeAccessMap = (HashMap) graph.buildRestrictionMap(accessList);
                        }

                        HashMap accessMap = graph.edgeAccessMap;
                        if (accessMap != null) {
                            mapAccessList = (List) accessMap.get(v);
                        }
                    }

                    edges[v].tags = mapAccessList;
                    edges[v].distance = graph.getEdgeDistance(v);
                    edges[v].highwayType = graph.getEdgeHighway(v);
                    edges[v].waitTime = graph.getEdgeWaitTime(v);

                    // Add nodes and edges to nodes
                    int edgeNodeCount = edgeList.length - 1;
                    for (int e = 0; e < edgeNodeCount; e++) {
                        int firstNode = edgeList[e];
                        int secondNode = edgeList[e + 1];

                        // A pair is linked only when its first index is below nodeCount; the
                        // second index is used as given.
                        if (firstNode <= nodeCount - 1) {
                            MPNodeData node = nodes[firstNode];
                            if (node == null) {
                                node = new MPNodeData();
                                nodes[firstNode] = node;
                            }

                            // Node fields are reassigned from the graph each time the node appears
                            // in a pair, while its neighbour, via-edge and edge lists grow by one
                            // entry per pair.
                            node.nodeId = firstNode;
                            graph.getNodeName(firstNode);
                            node.boundary = graph.getNodeBoundary(firstNode);
                            node.restrictions = graph.getNodeRestrictions(firstNode);
                            node.waitTime = graph.getNodeWaitTime(firstNode);
                            node.coordinate = graph.getNodeCoordinate(firstNode);
                            node.allowPathOptimization = graph.isImmutable(firstNode);

                            node.toNodesIds.add(secondNode);
                            node.viaEdgesIds.add(v);
                            // Indoor nodes go into the list later returned by getNodeList; a
                            // linear contains check adds each one once.
                            if (node.isIndoor()) {
                                node.labels = graph.getNodeLabels(firstNode);
                                if (!indoorNodes.contains(node)) {
                                    indoorNodes.add(node);
                                }
                            }

                            edges[v].nodes[e] = node;
                            node = nodes[secondNode];
                            if (node == null) {
                                node = new MPNodeData();
                                nodes[secondNode] = node;
                            }

                            node.nodeId = secondNode;
                            graph.getNodeName(secondNode);
                            node.boundary = graph.getNodeBoundary(secondNode);
                            node.restrictions = graph.getNodeRestrictions(secondNode);
                            node.waitTime = graph.getNodeWaitTime(secondNode);
                            node.coordinate = graph.getNodeCoordinate(secondNode);
                            node.allowPathOptimization = graph.isImmutable(secondNode);

                            node.toNodesIds.add(firstNode);
                            node.viaEdgesIds.add(v);
                            if (node.isIndoor()) {
                                node.labels = graph.getNodeLabels(secondNode);
                                if (!indoorNodes.contains(node)) {
                                    indoorNodes.add(node);
                                }
                            }

                            edges[v].nodes[e + 1] = node;

                            nodes[firstNode].edgesList.add(edges[v]);
                            nodes[secondNode].edgesList.add(edges[v]);
                        }
                    }
                }
                nodeListByKey.put(graph.getGraphId(), indoorNodes);
                nodesByKey.put(graph.getGraphId(), nodes);
                edgesByKey.put(graph.getGraphId(), edges);
            }

        }
        // This is set even when the provider has no graphs, which leaves the maps empty.
        initialized = true;
    }

    private boolean isNodeRestricted(int idx, List<String> userRoles, RouteGraph graph, int nodeCount) {

        if (idx >= nodeCount) {
            return false;
        }

        return graph.isNodeRestricted(idx, userRoles);
    }

    static HashMap<String, MPNodeData[]> getNodesByKey() {
        return nodesByKey;
    }

    /**
     * Returns null for an unknown dataset; load must have run first, because the map is null
     * before it.
     */
    static List<MPNodeData> getNodeList(String dataset) {
        return nodeListByKey.get(dataset);
    }

    private MPNodeData getNodeData(MPNodeData[] nodes, SparseArray<MPNodeData> vnodes, int n, int nodeIndex) {

        if (nodeIndex >= n) {
            return vnodes.get(nodeIndex);
        }

        return nodes[nodeIndex];

    }

    private RouteEdge getEdge(RouteEdge[] edges, SparseArray<RouteEdge> virtualEdges, int edgeCount, int edgeIndex) {

        if (edgeIndex >= edgeCount) {
            return virtualEdges.get(edgeIndex);
        }

        return edges[edgeIndex];
    }


    private String getNodeType(int index, RouteGraph graph, int nodeCount) {

        if (index >= nodeCount) {
            return "";
        }

        return graph.getNodeBarrierName(index);
    }


    private double getEdgeLength(int index, RouteGraph graph, int edgeCount, SparseArray<RouteEdge> virtualEdges) {

        if (index >= edgeCount) {
            RouteEdge edge = virtualEdges.get(index);
            return edge.distance;
        }

        return graph.getEdgeDistance(index);

    }

    private boolean isEdgeRestricted(int idx, List<String> userRoles, RouteGraph graph, int edgeCount) {
        if (idx >= edgeCount) {
            return false;
        }

        return graph.isEdgeRestricted(idx, userRoles);
    }


    /**
     * For a node list ordered destination first, element i of the result is the heapEntry of node
     * i+1, the edge joining it to node i. For nodes 1, 3, 5 the result is edge 3–1 followed by
     * edge 5–3. An empty list gives an empty result.
     */
    final List<RouteEdge> toEdgePath(List<MPNodeData> indoorNodeData) {
        List<RouteEdge> edgePath;
        if (indoorNodeData.size() != 0) {
            edgePath = new ArrayList<>(indoorNodeData.size() - 1);

            PathNode[] spt = nodes;
            int index = indoorNodeData.size() - 1;

            while(index != 0) {
                index = index - 1;
                edgePath.add(0,spt[indoorNodeData.get(index + 1).nodeId].heapEntry);
            }

        } else {
            edgePath = new ArrayList<>(0);

        }
        return edgePath;
    }


    // Builds the node path from the given node back to the destination node
    final List<MPNodeData> buildPath(int nodeIndex) {
        // Worked example: start 5 has successor 3, whose successor is destination 1. The loop
        // skips 5, adds 3 at the front and stops at 1, which is then prepended, giving 1, 3, 5:
        // destination first, start last.
        ArrayList<MPNodeData> path = new ArrayList<>();
        PathNode[] spt = nodes;

        if (spt == null) {
            return null;
        }

        PathNode node = spt[nodeIndex];
        MPNodeData nodeData = node.predecessor;
        path.add(0, nodeData);
        // The walk stops at the destination, at a negative id or at a missing successor; a missing
        // successor means the start was never reached, and null is returned.
        while (!(nodeData == null || nodeData.nodeId == destNodeId || nodeData.nodeId < 0)) {
            node = spt[nodeData.nodeId];

            // Insertions go to the front, so the last element stays the start node, and this check
            // only keeps the start from being added twice.
            if ((path.size()) == 0 || (path.size() != 0 && path.get(path.size() - 1).nodeId != nodeData.nodeId && nodeData.nodeId > -1)) {
                path.add(0, nodeData);
            }

            nodeData = node.successor;
        }

        if (nodeData != null) {
            // When nodeIndex is the destination itself, the loop never runs and the destination
            // appears twice in the result.
            path.add(0, spt[destNodeId].predecessor);
        } else {
            return null;
        }

        return path;

    }

}
