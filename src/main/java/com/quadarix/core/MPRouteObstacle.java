package com.quadarix.core;

import java.util.List;

/**
 * An obstacle on routes: the area of a route layer and the rooms (location ids) it lies in.
 */
final class MPRouteObstacle {

    private final RouteLayer layer;

    MPRouteObstacle(RouteLayer layer) {
        this.layer = layer;
    }

    final MPPolygonGeometry getGeometry() {
        return layer.getGeometry();
    }

    final List<String> getLocationIds() {
        return layer.getRoomIdList();
    }
}
