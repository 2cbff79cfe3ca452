/*
 * Holds a Gson-deserialized route graph and answers per-node and per-edge queries for coordinates,
 * wait times, distances, names, access restrictions and immutability. Nodes and edges are stored
 * as integer tables. Property columns are found by scanning the node and edge mapping names once
 * and caching each position, and the integer values select strings from the matching mapping rows.
 * The access lists and the immutable-node range string are turned into lookup structures lazily on
 * first use and then kept in fields.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Class represents a route graph containing nodes and edges and metadata to describe them.
 */
final class RouteGraph {

    @SerializedName("graphId")
    private String graphId;
    @SerializedName("graphArea")
    private MPPolygonGeometry graphArea;
    @SerializedName("immutableNodes")
    private String immutableNodes;
    /**
     * Per-node label maps keyed by language, searched by index in getNodeLabels.
     */
    @SerializedName("nodeLabels")
    private LabelIndex[] nodeLabels;
    /**
     * Column names for node properties; indexNodeMapping records each known name's position, and
     * getRow returns the strings that node values index into.
     */
    @SerializedName("nodeMapping")
    private ValueTable nodeMapping;
    @SerializedName("edgeMapping")
    private ValueTable edgeMapping;
    /**
     * Per node, entries 0 and 1 are coordinates stored times 1e7 and entry 2 is a third coordinate
     * value; mapped properties start at entry 3.
     */
    @SerializedName("nodeData")
    private int[][] nodeData;
    /**
     * Per edge, slot 0 holds the endpoints and slot 1 holds the property values in edgeMapping
     * column order.
     */
    @SerializedName("edgeData")
    private int[][][] edgeData;
    /**
     * Access lists for nodes and edges, each entry naming one index.
     */
    @SerializedName("nodeAccess")
    AccessRestriction[] nodeAccess;
    @SerializedName("edgeAccess")
    AccessRestriction[] edgeAccess;
    @SerializedName("flagMapping")
    private String[] flagMapping;

    /**
     * Lazily built caches: the parsed immutable-node bits, a flag so parsing happens once even
     * when it fails, and column positions that stay -1 until a mapping scan finds the name.
     */
    private BitSet immutableNodeSet;
    private boolean rangeParsed;
    private int nodeWaitTimeIndex = -1;
    private int edgeWaitTimeIndex = -1;
    private int highwayIndex = -1;
    private int contextIndex = -1;
    private int distanceIndex = -1;
    private int boundaryIndex = -1;
    private int barrierIndex = -1;

    /**
     * Index-to-restriction-list map for nodes, filled by getNodeRestrictions on its first call.
     */
    HashMap nodeAccessMap;
    HashMap edgeAccessMap;

    final void setEdgeData(int[][][] edgeData) {
        this.edgeData = edgeData;
    }

    final String getEdgeContext(int edge) {
        // The context column position is found lazily; the value at that position in the edge's
        // row selects the string, so a value of 2 returns contexts[2].
        if (contextIndex < 0) {
            indexEdgeMapping();
        }
        String[] contexts = edgeMapping.getRow(contextIndex);
        int[] values = edgeData[edge][1];
        if (contextIndex < 0) {
            indexEdgeMapping();
        }
        return contexts[values[contextIndex]];
    }

    final int[][][] getEdgeData() {
        return edgeData;
    }

    final String getGraphId() {
        return graphId;
    }

    final int[][] getNodeData() {
        return nodeData;
    }

    final int getEdgeWaitTime(int edge) {
        int[] values = edgeData[edge][1];
        if (edgeWaitTimeIndex < 0) {
            indexEdgeMapping();
        }
        // A graph without a waittime edge column yields 0 instead of indexing at -1.
        if (edgeWaitTimeIndex < 0) {
            return 0;
        }
        return values[edgeWaitTimeIndex];
    }

    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
    }

    final String getNodeBarrierName(int node) {
        if (barrierIndex < 0) {
            indexNodeMapping();
        }
        String[] barrierNames = nodeMapping.getRow(barrierIndex);
        // An empty barrier row means there are no names, so an empty string is returned.
        if (barrierNames.length > 0) {
            if (barrierIndex < 0) {
                indexNodeMapping();
            }
            // Node properties sit after the three coordinate entries, hence the +3 offset.
            return barrierNames[nodeData[node][barrierIndex + 3]];
        }
        return "";
    }

    final int getNodeBoundary(int node) {
        // Returns the raw boundary value, not its name; getBoundaryIndex scans the node mapping on
        // first use.
        return nodeData[node][getBoundaryIndex() + 3];
    }

    final String getNodeBoundaryName(int node) {
        String[] boundaryNames = nodeMapping.getRow(getBoundaryIndex());
        String boundaryName = boundaryNames.length > 0
                              ?
                              boundaryNames[nodeData[node][getBoundaryIndex() + 3]]
                              :
                              "";
        return boundaryName;
    }

    /**
     * The node's label in the current language, or null when it has none.
     */
    final String getNodeName(int node) {
        HashMap<String, String> labels = getNodeLabels(node);
        // Uses the language from QuadaRix.getLanguage(); a label map without that key also gives
        // null.
        return labels != null ? labels.get(QuadaRix.getLanguage()) : null;
    }

    final MPRouteCoordinate getNodeCoordinate(int node) {
        int[] n = nodeData[node];
        // Fixed-point integers are scaled back, so 556761234 becomes 55.6761234; the third value
        // passes through unchanged.
        return new MPRouteCoordinate(n[0] * 1e-7, n[1] * 1e-7, n[2]);
    }

    final HashMap<String, String> getNodeLabels(int ordinal) {
        if (nodeLabels == null) {
            return null;
        }

        // Linear scan; the first label entry whose index matches wins.
        for (LabelIndex ndx : nodeLabels) {
            if (ndx.index == ordinal) {
                return ndx.labels;
            }
        }

        return null;
    }

    final List<String> getNodeRestrictions(int node) {
        if (nodeAccess == null) {
            return null;
        }

        if (nodeAccessMap == null) {
            // Built once and cached. When nodeAccess is empty the map stays null, so that case
            // rebuilds on each call and returns null.
            nodeAccessMap = (HashMap) buildRestrictionMap(nodeAccess);
        }

        // The int node is boxed to Integer to match the map keys; unlisted nodes give null.
        return (nodeAccessMap == null) ? null : (List<String>) nodeAccessMap.get(node);
    }

    final int getNodeWaitTime(int node) {
        int[] values = nodeData[node];
        if (nodeWaitTimeIndex < 0) {
            indexNodeMapping();
        }
        // Without a waittime node column the wait is 0; otherwise the value is read past the three
        // coordinate entries.
        if (nodeWaitTimeIndex < 0) {
            return 0;
        }
        return values[nodeWaitTimeIndex + 3];
    }

    final boolean containsPoint(MPPoint point) {
        // A missing or coordinate-less area counts as not containing the point.
        return graphArea != null && graphArea.mCoordinates.length > 0 && graphArea.isInside(point);
    }

    final float getEdgeDistance(int index) {
        int[] values = edgeData[index][1];
        if (distanceIndex < 0) {
            indexEdgeMapping();
        }
        int edgeDistance = values[distanceIndex];
        // The distance is stored as an integer in thousandths, so 2500 becomes 2.5f.
        return edgeDistance * 0.001f;
    }

    final String getEdgeHighway(int edge) {
        if (highwayIndex < 0) {
            indexEdgeMapping();
        }
        String[] highways = edgeMapping.getRow(highwayIndex);
        int[] values = edgeData[edge][1];
        if (highwayIndex < 0) {
            indexEdgeMapping();
        }
        return highways[values[highwayIndex]];
    }

    final int[] getEdgeEndpoints(int edge) {
        return edgeData[edge][0];
    }

    final Map<Integer, List<String>> buildRestrictionMap(AccessRestriction[] restrictions) {
        if (restrictions == null || restrictions.length < 1) {
            return null;
        }

        // Capacity is sized to the entry count; a repeated index keeps the later entry's list.
        HashMap<Integer, List<String>> map = new HashMap(restrictions.length);

        for (AccessRestriction res : restrictions) {
            map.put(res.index, res.restrictions);
        }

        return map;
    }

    private void indexEdgeMapping() {
        int index = 0;

        // Unknown names are skipped but still advance the position, so indexes match value
        // columns; a repeated name keeps its last position.
        for (String key : edgeMapping.getProperties()) {
            switch (key) {
            case "waittime": {
                edgeWaitTimeIndex = index;
                break;
            }

            case "highway": {
                highwayIndex = index;
                break;
            }

            case "distance": {
                distanceIndex = index;
                break;
            }

            case "context": {
                contextIndex = index;
                break;
            }

            default: {
                break;
            }
            }

            index++;
        }

    }

    final boolean isEdgeRestricted(int index, List<String> accessTypes) {
        return isRestricted(edgeAccess, edgeAccessMap, index, accessTypes);
    }

    /**
     * An element with no entry is unrestricted. An element with an entry is restricted unless one
     * of accessType appears in its list. With the list [a] and accessType [a] the result is false,
     * while [b] or a null accessType gives true.
     */
    private boolean isRestricted(AccessRestriction[] access, Map<Integer, List<String>> map, int index, List<String> accessType) {
        if (access == null) {
            return false;
        }

        if (map == null) {
            map = buildRestrictionMap(access);
        }

        if (map == null) {
            return false;
        }

        List<String> restrictions = map.get(index);

        if (restrictions != null) {
            if (accessType != null) {
                for (String s : accessType) {
                    if (restrictions.contains(s)) {
                        return false;
                    }
                }
            }

            return true;
        }

        return false;
    }

    private int getBoundaryIndex() {
        if (boundaryIndex < 0) {
            indexNodeMapping();
        }

        return boundaryIndex;
    }

    /**
     * Same scan as indexEdgeMapping over node column names; positions are relative to the property
     * part, so readers add 3.
     */
    private void indexNodeMapping() {
        int index = 0;

        for (String key : nodeMapping.getProperties()) {
            switch (key) {
            case "waittime": {
                nodeWaitTimeIndex = index;
                break;
            }

            case "boundary": {
                boundaryIndex = index;
                break;
            }

            case "barrier": {
                barrierIndex = index;
                break;
            }

            default: {
                break;
            }
            }

            index++;
        }

    }

    final boolean isNodeRestricted(int index, List<String> restrictions) {
        return isRestricted(nodeAccess, nodeAccessMap, index, restrictions);
    }

    final boolean isImmutable(int node) {
        boolean result = false;

        // Parses the range string at most once, because rangeParsed blocks any retry after a
        // failed parse.
        if (immutableNodeSet == null && immutableNodes != null && !rangeParsed) {
            BitSet ranges = new BitSet();
            int numRanges = -1;

            parse:
            {
                try {
                    StringTokenizer rangeString = new StringTokenizer(immutableNodes, ",");
                    int parsedRanges;

                    for (parsedRanges = 0; rangeString.hasMoreTokens() && parsedRanges >= 0; ++parsedRanges) {
                        String range = rangeString.nextToken();
                        // A token is one number or start-end, so "2-4,7" sets bits 2, 3, 4 and 7
                        // and counts two ranges.
                        String[] rangeParts = range.split("-");
                        int start = -1;
                        int end = -1;

                        // Three or more parts leave start at -1, which the check below rejects.
                        switch (rangeParts.length) {
                        case 1: {
                            start = Integer.parseInt(rangeParts[0]);
                            end = start;
                            break;
                        }

                        case 2: {
                            start = Integer.parseInt(rangeParts[0]);
                            end = Integer.parseInt(rangeParts[1]);
                            break;
                        }

                        default: {
                            break;
                        }
                        }

                        // An invalid range leaves numRanges at -1
                        if (start < 0 || start > end || range.endsWith("-")) {
                            // Jumps past the numRanges assignment and discards the partial bits; a
                            // trailing dash like "5-" or a reversed range like "7-3" ends up here.
                            break parse;
                        }

                        for (; start <= end; ++start) {
                            ranges.set(start);
                        }
                    }

                    numRanges = parsedRanges;
                } catch (Exception e) {
                    // Any parse exception, such as "-3" splitting into an empty first part, skips
                    // the assignment so numRanges stays -1.
                    MPDebugLog.LogE("q0", "Really, REALLY disappointed in your rangeString: " + immutableNodes);
                }
            }

            // The bits are kept when the string is empty or when it parsed without error into at
            // least one token. A failed parse, or a non-empty string with no tokens such as ",,",
            // leaves the set null.
            if ((numRanges != 0 || !immutableNodes.isEmpty()) && (numRanges <= 0 || immutableNodes.isEmpty())) {
                immutableNodeSet = null;
            } else {
                immutableNodeSet = ranges;
            }

            rangeParsed = true;
        }

        if (immutableNodeSet != null) {
            // Nodes inside the parsed ranges return false and all others return true; with a null
            // set every node returns false.
            return !immutableNodeSet.get(node);
        }

        return result;
    }

    final boolean hasImmutableNodes() {
        // True whenever the range string is present, even if it failed to parse.
        return (immutableNodes != null) ? true : false;
    }

}
