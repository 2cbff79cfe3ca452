/*
 * Maps location ids to route obstacles: each layer whose room id list contains a given id yields
 * one MPRouteObstacle, so an id in two layers gives two obstacles. The no-argument constructor has
 * no layers, making findObstacles return an empty list.
 */
package com.quadarix.core;

import java.util.ArrayList;
import java.util.List;

final class RouteObstacleFinder {

    private final RouteLayer[] layers;

    RouteObstacleFinder() {
        layers = new RouteLayer[0];
    }

    final List<MPRouteObstacle> findObstacles(List<String> locationIds) {

        ArrayList<MPRouteObstacle> obstacles = new ArrayList<>();
        for (RouteLayer layer : layers) {
            for (String locationId: locationIds) {
                if (layer.getRoomIdList() != null && layer.getRoomIdList().contains(locationId)) {
                    obstacles.add(new MPRouteObstacle(layer));
                }
            }
        }
        return obstacles;
    }

    RouteObstacleFinder(final RouteLayer[] layers) {
        this.layers = layers;
    }
}
