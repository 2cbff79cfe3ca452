package com.quadarix.core;

import android.content.Context;

import com.quadarix.core.errors.MIError;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds routes between two points. Online, the routing service answers (for the graph of the
 * venue the origin lies in); offline, the route is calculated on the device from the loaded route
 * graph and obstacles, or is a straight line when no graph is loaded. Results arrive on the
 * listener set with setRouteResultListener.
 */
public class MPDirectionsService {

    private static GraphResponse graph;
    private static RouteObstacleFinder routeObstacles;

    private final Context context;
    private final List<String> avoidWayTypes = new ArrayList<>();
    private OnRouteResultListener routeResultListener;

    public MPDirectionsService(Context context) {
        this.context = context;
    }

    static void setGraph(GraphResponse routeGraph) {
        graph = routeGraph;
    }

    static boolean isGraphLoaded() {
        return graph != null;
    }

    static void setRouteObstacles(RouteObstacleFinder obstacles) {
        routeObstacles = obstacles;
    }

    static boolean isRouteObstaclesLoaded() {
        return routeObstacles != null;
    }

    public void setRouteResultListener(OnRouteResultListener listener) {
        this.routeResultListener = listener;
    }

    /**
     * Clears the way types that routes avoid.
     */
    public void clearWayType() {
        avoidWayTypes.clear();
    }

    public void query(MPPoint origin, MPPoint destination) {
        final OnRouteResultListener listener = (route, error) -> {
            if (routeResultListener != null) {
                routeResultListener.onRouteResult(route, error);
            }
        };

        String graphId = graphIdAt(origin);
        if (ConnectivityMonitor.isOnline(context) && graphId != null) {
            RouteRequest request = new RouteRequest(QuadaRix.getLanguage(), null);
            for (String wayType : avoidWayTypes) {
                request.addAvoid(wayType);
            }
            request.routeListener = listener;
            request.query(origin, destination, graphId);
        } else {
            RouteCalculator calculator = new RouteCalculator();
            calculator.setGraph(graph);
            calculator.setDataSource(routeObstacles);
            calculator.setRouteListener(listener);
            // The calculator routes over the graph with the given key; without a graph (a null
            // key) it answers with a straight line.
            calculator.calculateRoute(origin, destination, graph != null ? graphId : null);
        }
    }

    /**
     * The graph id of the venue containing the point, else of the default venue; null when there
     * are no venues.
     */
    private static String graphIdAt(MPPoint point) {
        MPVenueCollection venues = QuadaRix.getVenues();
        if (venues == null || point == null) {
            return null;
        }
        for (MPVenue venue : venues.getVenues()) {
            if (venue.isInside(point)) {
                return venue.getGraphId();
            }
        }
        MPVenue defaultVenue = venues.getDefaultVenue();
        return defaultVenue != null ? defaultVenue.getGraphId() : null;
    }
}
