/*
 * Answers spatial questions against routing data: which room contains each node, and which route
 * edge lies nearest a point. findContainingRooms queries the location service with a small box per
 * node and keeps the smallest room that really contains the coordinate. findNearestEdge first
 * gathers up to ten closest nodes on the point's floor from RouteFinder's node table, then
 * measures the point's distance to each of their edges and returns the closest edge. routeGraph
 * must be assigned before findNearestEdge or hasRouteData is called, as both dereference it.
 */
package com.quadarix.core;

import com.quadarix.core.models.MPLatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class NearestEdgeFinder {

    RouteFinder nodeStore;
    GraphResponse routeGraph;
    /**
     * Its reference latitude is reset to each query point before squared distances are computed.
     */
    MPFastSphericalUtils geoMath = new MPFastSphericalUtils(0);

    /**
     * For each node, the {@link OnLocationsReadyListener} receives the smallest room containing it,
     * or an empty location if no room contains it.
     */

    public static void findContainingRooms(List<MPNodeData> nodes, final OnLocationsReadyListener onLocationsReady)
    {
        List<MPLocation> results = new ArrayList<>();
        // One shared instance stands for "no room" at every position in the results.
        final MPLocation emptyLocation = new MPLocation.Builder().build();

        ArrayList<MPFilter> filters = new ArrayList<>();

        for (MPNodeData node : nodes) {
            MPLatLng coord = node.coordinate.getLatLng();
            MPQuery query = new MPQuery.Builder().build();
            // Box of 0.00001 degrees each way around the coordinate.
            double delta = 0.00001;
            MPLatLng southWest = new MPLatLng(coord.getLat() - delta, coord.getLng() - delta);
            MPLatLng northEast = new MPLatLng(coord.getLat() + delta, coord.getLng() + delta);
            MPMapExtend extend = new MPMapExtend(southWest, northEast );

            // One filter per node; the results come back in the order they were requested.
            // Search in a small area around the coordinate. When several rooms match,
            // the list is sorted to get the smallest area first.

            filters.add((
                    new MPFilter
                            .Builder()
                            .setMapExtend(extend)
                            .setFloorIndex((int) node.coordinate.getFloorIndex())
                            .build()
            ));
        }

        QuadaRix.getInstance().getLocationService().fetchLocationsForFilters(filters,(locationCollections, mipError) -> {
            if (mipError == null) {
                for (int i=0; i<locationCollections.size(); i++) {
                    List<MPLocation> locations = locationCollections.get(i);
                    MPNodeData node = nodes.get(i);

                    ArrayList<MPLocation> containingRooms = new ArrayList<>();
                    for (MPLocation loc : locations) {

                        // The box can return nearby rooms, so containment is checked against the
                        // exact coordinate.
                        boolean isContainedIn = loc.getGeometry().isInside(node.coordinate.getLatLng());
                        if (loc.getBaseType().equals(MPLocationBaseType.ROOM) && isContainedIn) {
                            containingRooms.add(loc);
                        }
                    }

                    if (containingRooms.size() > 1) {
                        // Areas are compared as doubles, so the smallest room comes first.
                        Collections.sort(containingRooms, (o1, o2) -> Double.compare(o1.getGeometry().getArea(), o2.getGeometry().getArea()));
                    }

                    if (containingRooms.size() > 0 ) {
                        results.add(containingRooms.get(0));
                    } else {
                        results.add(emptyLocation);
                    }
                }
            }
            // The lookup error is passed on. When the lookup failed, the list is empty.
            onLocationsReady.onLocationsReady(results, mipError);
        });
    }

    /**
     * Returns null when the routing key has no graph or nodes; when no node is on the point's
     * floor the candidate list stays empty, so the result is also null.
     */
    public final RouteEdge findNearestEdge(MPPoint coord, String routingKey) {

        int reqFloorIndex = coord.getFloorIndex();

        RouteGraph graph = routeGraph.findGraph(routingKey);

        ArrayList<MPNodeData> nearest = null;
        if (graph != null) {

            final int numNodes = 10;
            nearest = new ArrayList<>();
            ArrayList<Double> distances = new ArrayList<>();

            MPLatLng latLng = coord.getLatLng();
            double lat = latLng.getLat();
            double lng = latLng.getLng();

            geoMath.updateReferenceLatitude(lat);
            // Nodes come from RouteFinder's static table; the graph found above only decides
            // whether to search.
            MPNodeData[] immutableNodes = RouteFinder.getNodesByKey().get(routingKey);

            if (immutableNodes != null) {
                for (MPNodeData node : immutableNodes) {
                    if (node == null) {
                        continue;
                    }

                    MPRouteCoordinate coordinate = node.coordinate;
                    if ((int)coordinate.getFloorIndex() == reqFloorIndex) {
                        // Keep the closest nodes, sorted by distance
                        boolean insert = distances.size() < numNodes;
                        int index = 0;
                        double sqrDist = geoMath.sqrDistance(lat, lng, coordinate.latitude, coordinate.longitude);

                        for (double existing : distances) {
                            if (sqrDist < existing || nearest.isEmpty()) {
                                insert = true;
                                break;
                            }
                            index++;
                        }
                        if (insert) {
                            distances.add(index, sqrDist);
                            nearest.add(index, node);
                            // Drops the farthest entry so at most ten nodes remain.
                            if (nearest.size() > numNodes) {
                                distances.remove(distances.size() - 1);
                                nearest.remove(nearest.size() - 1);
                            }
                        }
                    }
                }
            } else {
                nearest = null;
            }
        }

        if (nearest == null) {
            return null;
        }

        RouteEdge result = null;

        double minDist = Double.MAX_VALUE;
        // Only edges of the nearest nodes are checked, so a long edge whose end nodes are both
        // outside the ten is not considered.
        for (MPNodeData node : nearest) {
            for (RouteEdge edge : node.edgesList) {

                MPLatLng endA = edge.getStartNode().coordinate.getLatLng();
                MPLatLng endB = edge.getEndNode().coordinate.getLatLng();
                MPLatLng p = coord.getLatLng();

                double distance;

                if (endA.equals(endB)) { // Compute the distance between an end point
                    // (of M) and ([p]), if (M) consists only of one point ([a]).
                    distance = GeoMath.sphericalDistance(endB, p);
                } else { // Compute the smallest distance between ([p]) and (M)
                    final double prk = Math.toRadians(p.getLat()), prm = Math.toRadians(p.getLng());
                    final double ark = Math.toRadians(endA.getLat()), arm = Math.toRadians(endA.getLng());
                    final double brk = Math.toRadians(endB.getLat()), brm = Math.toRadians(endB.getLng());

                    // coef is the projection of p onto the segment in a flat latitude/longitude
                    // plane; for example, 0.5 puts the closest point at the segment's midpoint.
                    final double ab_b = brk - ark, ab_l = brm - arm,
                            ap_b = prk - ark, ap_l = prm - arm,
                            coef = (ap_b * ab_b + ap_l * ab_l) / (ab_b * ab_b + ab_l * ab_l);
                    if (coef <= 0) { // the endpoint, ([a]), of (M) is the closest to ([p])
                        distance = GeoMath.sphericalDistance(p, endA);
                    } else if (coef >= 1) { // the endpoint, ([b]), of (M) is the closest to ([p])
                        distance = GeoMath.sphericalDistance(p, endB);
                    } else {
                        final MPLatLng start = endA;
                        final MPLatLng end = endB;
                        distance = GeoMath.sphericalDistance(p,
                                new MPLatLng(start.getLat() + (end.getLat() - start.getLat())*coef, start.getLng() + (end.getLng() - start.getLng())*coef));
                    }
                }

                // Strict comparison keeps the first edge found when distances tie.
                if (minDist > distance) {
                    minDist = distance;
                    result = edge;
                }
            }
        }
        return result;
    }

    /**
     * True only when a graph exists for the key and it reports immutable nodes.
     */
    public final boolean hasRouteData(String routingKey) {
        boolean has = false;
        RouteGraph graph = routeGraph.findGraph(routingKey);
        if (graph != null) {
            has = graph.hasImmutableNodes();
        }
        return has;
    }
}
