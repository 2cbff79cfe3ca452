package com.quadarix.core;

import com.quadarix.core.errors.MIError;
import com.mapspeople.micommon.MICoordinate;
import com.mapspeople.micommon.MIEdge;
import com.mapspeople.micommon.MIPath;
import com.mapspeople.micommon.MIPathOptimization;
import com.mapspeople.micommon.MIPathOptimizationStrategy;
import com.mapspeople.micommon.MIPolygon;
import com.mapspeople.micommon.MIRoomPathSegment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

// CHECKSTYLE:OFF
final class PathOptimizer {

    // Optimization strategies to enable
    static final class OptimizerOptions {

        /**
         * All strategies are off unless enabled. The boolean constructor enables all three when its
         * argument is true.
         */
        private boolean lineOfSight          = false;
        private boolean alwaysOptimize       = false;
        private boolean overshootPrevention  = false;

        public OptimizerOptions() {}

        public final void enableAll() {
            overshootPrevention = true;
            alwaysOptimize = true;
            lineOfSight = true;
        }

        public OptimizerOptions( boolean enableAll ) {
            if ( enableAll ) {
                enableAll();
            }
        }
    }

    static {
        // Runs on class initialization, so the native library is loaded before MIPathOptimization
        // is used.
        NativeLibLoader.load();
    }

    private OptimizerOptions options = new OptimizerOptions();

    public final void setOptions ( OptimizerOptions options )
    {
        this.options = options;
    }

    /**
     * When findInBuildings is false, the callback receives the input lists unchanged.
     */
    public final void optimize ( List<RouteEdge> edges,
                          List<MPNodeData> nodes,
                          RouteObstacleFinder obstacleFinder,
                          boolean findInBuildings,
                          final PathCallback callback
    )
    {
        if ( findInBuildings ) {
            // Look up the locations containing the nodes before optimizing
           NearestEdgeFinder.findContainingRooms(nodes, (res, error) -> onObstaclesLoaded( edges, nodes, obstacleFinder, callback, res, error ));
        } else {
            // No optimization to do, we might as well not use the optimizer
            callback.onPathsReady(edges, nodes);
        }
    }

    /**
     * Expects nodes.get(i) to be the node where edge i is entered. It also expects one location
     * per node, in route order. The error argument is not read.
     */
    private void onObstaclesLoaded( List<RouteEdge> edges, List<MPNodeData> nodes, RouteObstacleFinder obstacleFinder,
                                    final PathCallback callback, List<MPLocation> locations, MIError error ) {

        // Edges that are walked from their end node are reversed, so every edge points in the walking direction
        List<RouteEdge> edgesToOptimize = new ArrayList<>();
        for ( int i = 0; i < edges.size(); i++ ) {
            RouteEdge e = edges.get( i );
            // Reversing a copy leaves the caller's edge untouched.
            if ( nodes.get( i ).equals( e.getEndNode() ) ) {
                // Edge is reversed
                RouteEdge ce = new RouteEdge( e );
                MPNodeData[] newNodes = new MPNodeData[]{ce.getEndNode(), ce.getStartNode()};
                ce.nodes = newNodes;
                edgesToOptimize.add( ce );
            } else {
                edgesToOptimize.add( e );
            }
        }

        ArrayList<String> locationIds = new ArrayList<>();
        for ( MPLocation loc : locations ) {
            locationIds.add( loc.getLocationId() );
        }

        // The set drops duplicates and order; the ids are only used for lookup.
        List<String> uniqueLocationIds = new ArrayList<>(new HashSet<>(locationIds)); // Remove duplicates

        ArrayList<MPRouteObstacle> obstacles = (ArrayList<MPRouteObstacle>) obstacleFinder.findObstacles( uniqueLocationIds );

        // Group obstacle geometries by location id for easy access
        HashMap<String, List<MPPolygonGeometry>> obstaclesByLocationId = new HashMap<>();
        // An obstacle covering several locations is added to the list of each one.
        for (MPRouteObstacle ob : obstacles) {
            // Add this obstacle to all locations it covers, if any, so we can do a lookup as we parse the edge list
            for (String locationId : ob.getLocationIds()) {
                ArrayList<MPPolygonGeometry> locationList = new ArrayList<>();
                if (!obstaclesByLocationId.containsKey(locationId)) {
                    obstaclesByLocationId.put(locationId, locationList);
                }

                // Always get the list from map so we are sure we work on the map item and not a copy of the list.
                List<MPPolygonGeometry> storedList = obstaclesByLocationId.get(locationId);
                storedList.add(ob.getGeometry());
                obstaclesByLocationId.put(locationId, storedList);
            }
        }

        ArrayList<MIRoomPathSegment> roomPathSegments = new ArrayList<>();
        ArrayList<MIEdge> innerEdgeList = new ArrayList<>();
        // Edge i-1 joins locations i-1 and i and belongs to the segment of location i-1. Locations
        // are compared by reference. For example, A,A,B,B gives segments A:[e0,e1] and B:[e2].
        for ( int i=1; i < locations.size(); i++ ) {

            MPLocation lastLoc = locations.get( i-1 );
            MPLocation loc = locations.get( i );

            innerEdgeList.add( edgesToOptimize.get( i-1 ).getEdge() );

            if (lastLoc != loc) {
                // Look for obstacles that affect this polygon
                MIPolygon miPolygon = buildPolygon((MPPolygonGeometry) locations.get(i-1).getGeometry(),
                        obstaclesByLocationId.get( lastLoc.getLocationId() ) );

                MIRoomPathSegment pathSegment = new MIRoomPathSegment(miPolygon, innerEdgeList);
                roomPathSegments.add(pathSegment);
                innerEdgeList = new ArrayList<>();
            }  else if ( i == locations.size() - 1) {
                // Last location, this might also be the only location if we were moving between only two
                // different nodes within the exact same polygon
                // Look for obstacles that affect this polygon
                MIPolygon miPolygon = buildPolygon((MPPolygonGeometry) locations.get(i-1).getGeometry(),
                        obstaclesByLocationId.get( lastLoc.getLocationId() ) );

                MIRoomPathSegment pathSegment = new MIRoomPathSegment(miPolygon, innerEdgeList);
                roomPathSegments.add(pathSegment);
            }
        }

        MIPathOptimization optimization = MIPathOptimization.create();

        OptimizerOptions opts = options;
        EnumSet<MIPathOptimizationStrategy> flags = EnumSet.noneOf( MIPathOptimizationStrategy.class );
        if ( opts.lineOfSight ) {
            flags.add( MIPathOptimizationStrategy.LINEOFSIGHT );
        }
        if ( opts.alwaysOptimize ) {
            flags.add( MIPathOptimizationStrategy.ALWAYSOPTIMIZE );
        }
        if ( opts.overshootPrevention ) {
            flags.add( MIPathOptimizationStrategy.OVERSHOOTPREVENTION );
        }
        List<MIEdge> optimizedEdges = optimization.optimizePathEx( roomPathSegments, flags, 0.5f );
        if ( optimizedEdges == null || optimizedEdges.isEmpty() ) {
            callback.onPathsReady( edges, nodes );
            return;
        }

        // We now have a set of MIEdge, we need to turn them into QuadaRix nodes and edges.
        List<RouteEdge> optimizedRouteEdges = new ArrayList<>(optimizedEdges.size());
        List<MPNodeData> optimizedNodes = new ArrayList<>(optimizedEdges.size() + 1);
        // Each optimized edge contributes its start node, and the last edge's end node is added
        // after the loop. So there is always one more node than edges, and at least one edge is
        // required.
        for ( MIEdge me : optimizedEdges ) {
            RouteEdge re = new RouteEdge( me );
            MPNodeData start = new MPNodeData( me.getU() );
            optimizedRouteEdges.add( re );
            optimizedNodes.add( start );
        }
        optimizedNodes.add( new MPNodeData( optimizedEdges.get( optimizedEdges.size() - 1 ).getV() ) );
        callback.onPathsReady( optimizedRouteEdges, optimizedNodes );
    }

    /**
     * A null geometry becomes an empty outer ring. Each obstacle's outer ring, in reversed order,
     * is added as a hole next to any holes the polygon already has.
     */
    private static MIPolygon buildPolygon( MPPolygonGeometry geometry, List<MPPolygonGeometry> obstacles ) {

        MIPolygon outerPolygon;

        if ( geometry != null ) {
            outerPolygon = geometry.toMIPolygon();
        } else {
            MIPath outerRing = new MIPath( new ArrayList<>() );
            ArrayList<MIPath> innerRings = new ArrayList<>();
            outerPolygon = new MIPolygon(outerRing, innerRings);
        }

        if ( obstacles == null || obstacles.size() == 0 ) {
            // No obstacles for this location, just return the outer polygon
            return outerPolygon;
        }

        ArrayList<MIPath> innerRings = outerPolygon.getInnerRings();

        for ( MPPolygonGeometry obstacle : obstacles ) {
            // Each obstacle's outer ring is reversed and added as a hole
            MIPolygon polygon = obstacle.toMIPolygon();
            MIPath path = polygon.getOuterRing();
            ArrayList<MICoordinate> coordinates = path.getCoordinates();
            Collections.reverse(coordinates);
            MIPath reversedPath = new MIPath( coordinates );
            innerRings.add( reversedPath );
        }

        return new MIPolygon( outerPolygon.getOuterRing(), innerRings );
    }
}
