/*
 * Holds the parsed route graphs, serialized under "graphs", and finds one graph by its ID.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

final class GraphResponse {

    @SerializedName("graphs")
    private final RouteGraph[] graphs;

    GraphResponse(RouteGraph[] graphs) {
        this.graphs = graphs;
    }

    final RouteGraph[] getGraphs() {
        return graphs;
    }

    /**
     * Linear scan that returns the first graph whose ID matches ignoring case, or null when none
     * does.
     */
    final RouteGraph findGraph(String graphId) {
        for (RouteGraph current : graphs) {
            if (current.getGraphId().equalsIgnoreCase(graphId)) {
                return current;
            }
        }
        return null;
    }
}
