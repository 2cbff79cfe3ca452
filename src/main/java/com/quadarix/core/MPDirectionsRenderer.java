package com.quadarix.core;

import com.quadarix.core.models.MPIMapProvider;
import com.quadarix.core.models.MPLatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a route on a MapControl's map: the line through every step's geometry, leg by leg.
 */
public class MPDirectionsRenderer {

    /**
     * The way-type actions that have their own icon in a MPDirectionsLabel, by index.
     */
    public static final String[] ACTION_NAMES = {
            "elevator", "escalator", "steps", "travelator", "ramp", "wheelchairramp", "wheelchairlift", "ladder"
    };

    private final MapControl mapControl;
    private MPRoute route;

    public MPDirectionsRenderer(MapControl mapControl) {
        this.mapControl = mapControl;
    }

    public void setRoute(MPRoute route) {
        this.route = route;
        final List<MPLatLng> path = new ArrayList<>();
        if (route != null && route.getLegs() != null) {
            for (MPRouteLeg leg : route.getLegs()) {
                for (MPRouteStep step : leg.getSteps()) {
                    for (MPRouteCoordinate coordinate : step.getGeometry()) {
                        path.add(coordinate.getLatLng());
                    }
                }
            }
        }
        MainThread.postMainLooper(() -> {
            MPIMapProvider provider = mapControl.getMapProvider();
            if (provider != null) {
                provider.setRoutePath(path);
            }
        });
    }

    public MPRoute getRoute() {
        return route;
    }

    public void clear() {
        setRoute(null);
    }
}
