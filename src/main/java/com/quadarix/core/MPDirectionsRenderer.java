package com.quadarix.core;

import com.quadarix.core.models.MPIMapProvider;
import com.quadarix.core.models.MPLatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Draws a route on a MapControl's map: a line through each leg's steps, and a marker where each
 * step starts.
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
        final List<List<MPLatLng>> legs = new ArrayList<>();
        final List<MPLatLng> markers = new ArrayList<>();
        final List<String> markerImages = new ArrayList<>();
        if (route != null && route.getLegs() != null) {
            for (MPRouteLeg leg : route.getLegs()) {
                List<MPLatLng> path = new ArrayList<>();
                for (MPRouteStep step : leg.getSteps()) {
                    for (MPRouteCoordinate coordinate : step.getGeometry()) {
                        path.add(coordinate.getLatLng());
                    }
                    // A marker where each step starts, showing the step's action, or the general
                    // one for a step along a plain way.
                    markers.add(step.getStartPoint().getLatLng());
                    markerImages.add(Arrays.asList(ACTION_NAMES).contains(step.getHighway()) ? step.getHighway() : "general");
                }
                legs.add(path);
            }
        }
        MainThread.postMainLooper(() -> {
            MPIMapProvider provider = mapControl.getMapProvider();
            if (provider != null) {
                provider.setRoute(legs, markers, markerImages);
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
