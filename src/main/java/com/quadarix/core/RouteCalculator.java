/*
 * Computes indoor routes on the client from a route graph loaded once through setGraph.
 * calculateRoute posts the work to the main thread. A null travel mode gives a one-step straight
 * line; otherwise findPath snaps both points to their nearest graph edges and runs a RouteFinder
 * between the nearest nodes. It then splices the projected start and end points into the edge and
 * node paths and hands them to a PathOptimizer. buildRouteSteps turns the optimized path into
 * maneuver steps and legs, and the result reaches the registered OnRouteResultListener.
 * findAccessPoints is a separate lookup of access-point nodes for a node id, using the RouteFinder
 * data that setGraph loads.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;
import com.quadarix.core.models.MPLatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Calculates routes on the client from the loaded route graph.
 * Without a travel mode a straight line route between the two points is returned.
 */
final class RouteCalculator {
    /**
     * Set only once; it is also shared with graphManager for nearest-edge lookups and loaded into
     * RouteFinder.
     */
    private GraphResponse graph;
    private RouteObstacleFinder dataSource;
    private String travelMode = "WALKING";
    /**
     * Read once when the calculator is created, so roles applied later are not seen by this
     * instance.
     */
    private final List<MPUserRole> userRoles = QuadaRix.getAppliedUserRoles();
    /**
     * Passed to every RouteFinder created in findPath; ids are only ever added, so blocked nodes
     * stay blocked for the life of this calculator.
     */
    private final ArrayList blockedNodeIds = new ArrayList();
    private OnRouteResultListener routeListener;
    /**
     * Holds the graph for nearest-edge search and, after each findPath, the RouteFinder of the
     * most recent search in nodeStore.
     */
    private final NearestEdgeFinder graphManager = new NearestEdgeFinder();

    final void setGraph( GraphResponse graph ) {
        // Only the first non-null graph is accepted; later calls are ignored, so the graph cannot
        // be replaced on this instance.
        if ( this.graph == null && graph != null ) {
            this.graph = graph;
            graphManager.routeGraph = graph;
            RouteFinder.load( graph );
        }
    }

    final void setDataSource( RouteObstacleFinder dataSource ) {
        // The first non-null source wins; a null argument leaves the field open for a later call.
        if ( this.dataSource == null ) {
            this.dataSource = dataSource;
        }
    }

    public final void setRouteListener( OnRouteResultListener routeListener ) {
        this.routeListener = routeListener;
    }

    public final void resetTravelMode() {
        // Restores the default mode used for straight-line routes when calculateRoute gets a null
        // travel mode.
        travelMode = "WALKING";
    }

    public final void addBlockedNodeId( String nodeId ) {
        blockedNodeIds.add( nodeId );
    }

    public final void calculateRoute( MPPoint start, MPPoint end, String travelMode ) {

        // The route is computed on the main thread after this call returns; the result arrives
        // only through the listener set by setRouteListener.
        MainThread.execute( () -> buildStraightRoute( travelMode, start, end ));
    }

    private void buildStraightRoute( String travelMode, MPPoint start, MPPoint end ) {

        // A null travel mode asks for a straight line between the two points, timed with the
        // field's travel mode rather than the argument.
        if ( travelMode == null ) {
            ArrayList<MPPoint> endpoints = new ArrayList<>(2);
            endpoints.add( start );
            endpoints.add( end );

            // With no listener registered, the straight route is not built at all.
            if ( routeListener != null ) {
                String _travelMode = this.travelMode;

                MPRoute _route;
                if ( endpoints.size() < 2 ) {
                    _route = null;

                } else {
                    MPPoint _p1 = endpoints.get( 0 );
                    MPPoint _p2 = endpoints.get( endpoints.size() - 1 );
                    MPRouteCoordinate _mpRouteCoordinate1 = new MPRouteCoordinate( _p1 );
                    MPRouteCoordinate _mpRouteCoordinate2 = new MPRouteCoordinate( _p2 );

                    ArrayList<MPRouteCoordinate> _c = new ArrayList<>( 2 );
                    _c.add( _mpRouteCoordinate1 );
                    _c.add( _mpRouteCoordinate2 );
                    MPRouteStep _step = new MPRouteStep();
                    _step.setGeometry( _c );
                    _step.setStartLocation( _mpRouteCoordinate1 );
                    _step.setEndLocation( _mpRouteCoordinate2 );
                    _step.setTravelMode( _travelMode );
                    _step.setHighway( "residential" );
                    ArrayList<MPRouteStep> _steps = new ArrayList<>();
                    _steps.add( _step );

                    double distance = _p1.distanceTo( _p2 );
                    // Walking uses a speed of 1.4 and any other mode 14, in distance units per
                    // second; for a distance of 14, walking gives 10 and other modes 1.
                    double speed = _travelMode.equalsIgnoreCase( "WALKING" ) ? 1.4f : 14;
                    double time = distance / speed;

                    ArrayList<MPRouteLeg> _leg = new ArrayList<>();
                    _leg.add( new MPRouteLeg( ( float ) distance, ( float ) time, _p1, _p2, _steps ));

                    _route = new MPRoute( _leg );
                }

                // A straight route is always delivered with no error.
                routeListener.onRouteResult( _route, null );
            }
            return;
        }

        List<String> userRoleKeys = null;

        // Role keys stay null when no roles are applied, which the RouteFinder receives as-is.
        if ( userRoles != null && userRoles.size() > 0 ) {
            userRoleKeys = new ArrayList<>();
            for ( MPUserRole userRole : userRoles ) {
                userRoleKeys.add( userRole.getKey() );
            }
        }

        // calculate route from client data (graph)
        findPath( start, end, travelMode, userRoleKeys, ( route, e ) -> {
            if ( routeListener != null && e == null ) {
                // Only error-free results are forwarded; a null route is turned into MIError 3005,
                // and when the search reports an error the listener is not called.
                routeListener.onRouteResult( route, route != null ? null : new MIError( 3005 ) );
            }
        } );
    }

    private void findPath( final MPPoint start, final MPPoint end, String travelMode, final List<String> userRoleKeys, final OnResultAndDataReadyListener<MPRoute> listener ) {
        // Make sure that we have the start/end edges in the graph data.

        RouteEdge startEdge = graphManager.findNearestEdge( start, travelMode );
        // Both points are snapped to the nearest edge usable by the travel mode; if either point
        // has none, the result is null, which the caller reports as error 3005.
        RouteEdge endEdge = graphManager.findNearestEdge( end, travelMode );

        if ( startEdge == null || endEdge == null ) {
            listener.onResult( null, null );

        } else {
            MPNodeData startNode = startEdge.findNearestNode( start );
            MPNodeData endNode = endEdge.findNearestNode( end );

            if ( graphManager.nodeStore != null && startNode.nodeId == 0 ) {
                throw new NullPointerException();
            }
            // A new search is made for every route and stored in graphManager, where
            // buildRouteSteps can reuse it to turn nodes into edges.
            graphManager.nodeStore = new RouteFinder( startNode.nodeId, travelMode, blockedNodeIds, userRoleKeys );
            // A null path means the end node cannot be reached from the start node under the mode,
            // blocked nodes and roles.
            List<MPNodeData> nodePath = graphManager.nodeStore.buildPath( endNode.nodeId );
            if ( nodePath == null ) {
                listener.onResult( null, null );

            } else {
                List<RouteEdge> edgePath;
                if ( graphManager.nodeStore != null && !nodePath.isEmpty() ) {
                    edgePath = graphManager.nodeStore.toEdgePath( nodePath );
                } else {
                    edgePath = null;
                }

                // Update the graph path to include the calculated start/end points on the start/end graph edges

                // Project the new start point (projStart) onto the start polygon edge
                MPRouteCoordinate projectedStartCoordinate = new MPRouteCoordinate();
                // The start point is projected onto its nearest edge, so the route starts from a
                // point on the graph rather than from the raw position.
                MPLatLng projMidNodeStart = SegmentProjector.projectOntoSegment( start.getLatLng(), startEdge.getStartNode().coordinate.getLatLng(), startEdge.getEndNode().coordinate.getLatLng() );
                projectedStartCoordinate.setLat( projMidNodeStart.getLat() );
                projectedStartCoordinate.setLng( projMidNodeStart.getLng() );
                projectedStartCoordinate.setFloorIndex( startNode.coordinate.getFloorIndex() );
                projectedStartCoordinate.setFloorName( startNode.coordinate.getFloorName() );

                // Determine the distance form the start node to the projected point and use that as the start edge distance
                final MPLatLng startNodeLatLng = startNode.coordinate.getLatLng();
                // The distance from the projected start point to the nearest node of the start
                // edge is what the first edge is adjusted by below.
                float startMidNodeDist = ( float ) GeoMath.haversineDistance( projMidNodeStart, startNodeLatLng );

                if ( edgePath == null || edgePath.isEmpty() || edgePath.get( 0 ) == null ) {
                    // bail out if the edgePath is broken
                    listener.onResult( null, null );
                    return;

                } else if ( startEdge.floorIndex != edgePath.get( 0 ).floorIndex ) {
                    // First edge of the edgePath differs from the start edge, so a copy of the start edge is added as a new edge:
                    RouteEdge newStartEdge = new RouteEdge( startEdge );
                    // Only floorIndex decides. If the first path edge is on another floor, a
                    // shortened copy of the start edge is put in front. On the same floor, a
                    // shortened copy takes the first edge's place.
                    newStartEdge.distance = startMidNodeDist;
                    edgePath.add( 0, newStartEdge );

                    // Add the projected start point as a new node in the nodePath
                    MPNodeData projectedStartNode = new MPNodeData();
                    projectedStartNode.coordinate = projectedStartCoordinate;
                    // Id -1 marks a node made up for this route that does not exist in the graph.
                    projectedStartNode.nodeId = -1;
                    nodePath.add( 0, projectedStartNode );
                    // The copy is walked from the projected start point to the start node.
                    newStartEdge.nodes = new MPNodeData[]{ projectedStartNode, startNode };

                } else {
                    // First edge of the edgePath matches the start edge: a copy of it is walked from the projected
                    // start point on to its other node, for the rest of its distance
                    RouteEdge newStartEdge = new RouteEdge( startEdge );
                    // The copy keeps only the part of the edge beyond the projected point: an edge
                    // of length 20 with the projection 5 from the nearest node becomes 15.
                    newStartEdge.distance = startEdge.distance - startMidNodeDist;
                    edgePath.set( 0, newStartEdge );

                    // Replace the first node in the nodePath with the projected start point
                    MPNodeData projectedStartNode = new MPNodeData();
                    projectedStartNode.coordinate = projectedStartCoordinate;
                    projectedStartNode.nodeId = -1;
                    nodePath.set( 0, projectedStartNode );
                    // After the set above, index 1 still holds the graph node the first path edge
                    // leads to.
                    newStartEdge.nodes = new MPNodeData[]{ projectedStartNode, nodePath.get( 1 ) };
                }

                // Project the new end point (projEnd) onto the end polygon edge
                MPRouteCoordinate projectedEndCoordinate = new MPRouteCoordinate();
                // The end point is snapped to its nearest edge the same way the start point was.
                MPLatLng projMidNodeEnd = SegmentProjector.projectOntoSegment( end.getLatLng(), endEdge.getStartNode().coordinate.getLatLng(), endEdge.getEndNode().coordinate.getLatLng() );
                projectedEndCoordinate.setLat( projMidNodeEnd.getLat() );
                projectedEndCoordinate.setLng( projMidNodeEnd.getLng() );
                projectedEndCoordinate.setFloorIndex( endNode.coordinate.getFloorIndex() );
                projectedEndCoordinate.setFloorName( endNode.coordinate.getFloorName() );

                // Determine the distance form the projected point to the end midnode and use that as the end edge distance
                final MPLatLng endNodeLatLng = endNode.coordinate.getLatLng();
                float endMidNodeDist = ( float ) GeoMath.haversineDistance( projMidNodeEnd, endNodeLatLng );

                // Taken after the start splice, so the indexes already include any start node or
                // edge that was added.
                int edgePathLastIndex = edgePath.size() - 1;
                int nodePathLastIndex = nodePath.size() - 1;

                MPNodeData projectedEndNode = new MPNodeData();
                projectedEndNode.coordinate = projectedEndCoordinate;
                projectedEndNode.nodeId = -1;

                RouteEdge newEndEdge = new RouteEdge( endEdge );
                // The copy's first two node slots are overwritten to run from the nearest end node
                // to the projected end point.
                newEndEdge.nodes[0] = endNode;
                newEndEdge.nodes[1] = projectedEndNode;
                newEndEdge.distance = endMidNodeDist;

                // When the last path edge is on another floor than the end edge, the short piece
                // from the end node to the projected point is appended as a new edge and node.
                if ( endEdge.floorIndex != edgePath.get( edgePathLastIndex ).floorIndex ) {
                    edgePath.add( newEndEdge );
                    nodePath.add( projectedEndNode );
                } else {
                    // The last edge is the end edge: it is walked from its other node to the projected end point.
                    newEndEdge.nodes[0] = nodePath.get( nodePathLastIndex - 1 );
                    // Mirrors the start case: an end edge of length 20 with the projection 5 from
                    // the nearest node becomes 15.
                    newEndEdge.distance = endEdge.distance - endMidNodeDist;
                    edgePath.set( edgePathLastIndex, newEndEdge );
                    nodePath.set( nodePathLastIndex, projectedEndNode );
                }

                PathOptimizer pathOptimizer = new PathOptimizer();
                // Edge and node paths must stay parallel here, one more node than edges, since the
                // step builder indexes both by the same counters.
                pathOptimizer.setOptions( new PathOptimizer.OptimizerOptions( true ) );
                // The optimizer gets the obstacle source and whether route data exists for the
                // mode, and its callback finishes the route in buildRouteSteps.
                pathOptimizer.optimize( edgePath, nodePath, dataSource, graphManager.hasRouteData( travelMode ), ( optimizedEdges, optimizedNodes ) -> buildRouteSteps( listener, optimizedEdges, optimizedNodes ) );
            }
        }
    }

    /**
     * Turns parallel node and edge lists into walking steps, then groups the steps into legs and
     * reports one MPRoute through the listener.
     */
    private void buildRouteSteps( OnResultAndDataReadyListener listener, List<RouteEdge> edgePath, List<MPNodeData> nodePath ) {

        List<MPRouteStep> maneuverStepsList = null;

        if ( nodePath != null ) {
            List<RouteEdge> edges;
            if ( edgePath != null ) {
                edges = edgePath;
            } else if ( graphManager.nodeStore != null && !nodePath.isEmpty() ) {
                edges = graphManager.nodeStore.toEdgePath( nodePath );
            } else {
                edges = null;
            }

            if ( edges != null ) {
                maneuverStepsList = new ArrayList<>();

                ArrayList<String> highwayTypes = new ArrayList<>();
                ArrayList<String> abutters = new ArrayList<>();
                int edgeCount = edges.size();

                // The highway type and context of edge i describe the stretch from node i to node
                // i+1.
                for ( int i = 0; i < edgeCount; i++ ) {
                    highwayTypes.add( edges.get( i ).highwayType );
                    abutters.add( edges.get( i ).context );
                }
                MPRouteStep currentStep = new MPRouteStep();
                currentStep.setManeuver( "straight" );

                float totalDistance = 0;
                float totalTime = 0;
                // Equals 1/1.4, the same walking speed used for straight routes; 10 distance units
                // give about 7.14 seconds, to which the edges' wait times are added.
                float secondsPerMeter = 0.71428573f; // walking pace

                if ( nodePath.size() > 2 ) {
                    // Walks every three consecutive nodes, with j and k one and two ahead of i, so
                    // each middle node is checked for a turn; n nodes give n-2 checks.
                    for ( int i = 0, len = nodePath.size() - 2, j = i + 1, k = i + 2; i < len; i++, j++, k++ ) {
                        MPNodeData node1 = nodePath.get( i );
                        MPNodeData node2 = nodePath.get( j );
                        MPNodeData node3 = nodePath.get( k );

                        MPRouteCoordinate startPoint = node1.coordinate;
                        MPRouteCoordinate midPoint = node2.coordinate;
                        MPRouteCoordinate endPoint = node3.coordinate;

                        double prevToMidBearing = startPoint.bearing( midPoint );
                        double midToNextBearing = midPoint.bearing( endPoint );

                        // Brought into the range 0 to 360: bearings of 350 then 10 give -340, and
                        // adding 360 gives 20, a slight turn instead of a large one.
                        double bearingDiff = midToNextBearing - prevToMidBearing;

                        float finalBearingDiff;
                        if ( bearingDiff > 360 ) {
                            finalBearingDiff = ( float ) ( bearingDiff - 360 );
                        } else {
                            if ( bearingDiff < 0 ) {
                                bearingDiff += 360;
                            }
                            finalBearingDiff = ( float ) bearingDiff;
                        }

                        String maneuver = MPManeuver.getManeuver( finalBearingDiff );

                        boolean maneuverIsStraight = maneuver.equalsIgnoreCase( "straight" );

                        // A step also ends when the highway type or context changes between the
                        // edge into the middle node and the edge out of it, even on a straight
                        // line.
                        boolean streetNameChanged = !highwayTypes.get( i ).equalsIgnoreCase( highwayTypes.get( j ) );
                        boolean abutterChanged = !abutters.get( i ).equalsIgnoreCase( abutters.get( j ) );

                        currentStep.addGeometry( startPoint );
                        // Each check adds only the edge leading into the middle node; the last
                        // edge is added when the end is reached below.
                        totalDistance += edges.get( i ).distance;
                        totalTime += edges.get( i ).waitTime;

                        if ( !maneuverIsStraight || streetNameChanged || abutterChanged ) {
                            currentStep.addGeometry( midPoint );
                            currentStep.setDistanceProperty( new MPRouteProperty( totalDistance, null, null ) );
                            // Duration is distance times the walking pace plus the summed wait
                            // times, e.g. 14 units with a wait of 3 gives 10 + 3 = 13.
                            currentStep.setDurationProperty( new MPRouteProperty( totalDistance * secondsPerMeter + totalTime, null, null ) );
                            currentStep.setHighway( highwayTypes.get( i ) );
                            currentStep.setAbutters( abutters.get( i ) );
                            currentStep.setTravelMode( "WALKING" );
                            currentStep.setManeuver( maneuver );

                            maneuverStepsList.add( currentStep );

                            currentStep = new MPRouteStep();
                            totalDistance = 0;
                            totalTime = 0;
                        }

                        // On the last triple, the final edge and the last two points close the
                        // open step, which is finished after the loop.
                        if ( k == nodePath.size() - 1 ) { // reached the end
                            currentStep.addGeometry( midPoint );
                            totalDistance += edges.get( j ).distance;
                            totalTime += edges.get( j ).waitTime;
                            currentStep.addGeometry( endPoint );
                        }
                    }

                } else {
                    // With only two nodes there is no turn to check, so the single edge becomes
                    // the one step.
                    currentStep.addGeometry( nodePath.get( 0 ).coordinate );
                    totalTime += edges.get( 0 ).waitTime;
                    totalDistance += edges.get( 0 ).distance;
                    currentStep.addGeometry( nodePath.get( 1 ).coordinate );
                }

                int last = edges.size() - 1;

                // Rounded to whole units with a floor of 1, so a step of 0.3 is shown as 1.
                float lastStepDistance = Math.max( 1, Math.round( totalDistance ) );
                currentStep.setDistanceProperty( new MPRouteProperty( lastStepDistance, null, null ) );
                currentStep.setDurationProperty( new MPRouteProperty( lastStepDistance * secondsPerMeter + totalTime, null, null ) );
                currentStep.setHighway( highwayTypes.get( last ) );
                currentStep.setAbutters( abutters.get( last ) );
                currentStep.setTravelMode( "WALKING" );
                // The final step is given the maneuver for a bearing change of 0.
                currentStep.setManeuver( MPManeuver.getManeuver( 0 ) );

                maneuverStepsList.add( currentStep );
            }
        }

        Pattern highwayPattern = MPConstants.HIGHWAY_PATTERN;
        ArrayList<MPRouteLeg> multipleLegs = new ArrayList<>();
        MPRouteLeg currentLeg = new MPRouteLeg();
        List<MPRouteStep> currentLegSteps = currentLeg.getSteps();

        // Add Step to current step

        MPRouteStep currentStep;
        MPRouteStep nextStep;
        MPRouteStep previousStep;
        int l = maneuverStepsList.size();
        // Groups the steps into legs, comparing each step with the last one already in the current
        // leg and with the step after it.
        for ( int i = 0, len = l, j = i + 1; i < len; i++, j++ ) {
            currentStep = maneuverStepsList.get( i );

            if ( j >= len ) {
                nextStep = new MPRouteStep();
                // The last step is given an empty highway as its next step, which the U-turn check
                // treats as a non-matching highway.
                nextStep.setHighway( "" );
            } else {
                nextStep = maneuverStepsList.get( j );
            }

            if ( currentLegSteps.size() > 0 ) {
                previousStep = currentLegSteps.get( currentLegSteps.size() - 1 );
            } else {
                previousStep = currentStep;
            }

            String currentManeuver = currentStep.getManeuver();

            // On an empty leg the previous step is the step itself, so neither test below can open
            // a new leg for it.
            boolean abutterChanged = !currentLegSteps.isEmpty() && !currentStep.getAbutters().equalsIgnoreCase( previousStep.getAbutters() );
            // A step that changes floor opens a new leg only when its highway differs from the
            // previous step's.
            boolean isTransition = ( currentStep.getStartPoint().getFloorIndex() != currentStep.getEndPoint().getFloorIndex() )
                    && !currentStep.getHighway().equals( previousStep.getHighway() );

            if ( abutterChanged || isTransition ) {
                multipleLegs.add( currentLeg );

                currentLeg = new MPRouteLeg();
                currentLegSteps = currentLeg.getSteps();
                currentLegSteps.add( currentStep );

            } else {
                boolean isInnerPathU = false;

                // Do a U-Turn check
                if ( currentManeuver != null ) {
                    if ( currentManeuver.contains( "uturn" ) ) {
                        boolean asphalt = highwayPattern.matcher( currentStep.getHighway() ).matches();
                        if ( !asphalt ) {
                            // A U-turn on a non-matching highway is dropped when the steps before
                            // and after both match the highway pattern, so a detour into a side
                            // path is not shown.
                            isInnerPathU = highwayPattern.matcher( nextStep.getHighway() ).matches()
                                    && highwayPattern.matcher( previousStep.getHighway() ).matches();
                        }
                    }
                }

                if ( !isInnerPathU ) {
                    currentLeg.getSteps().add( currentStep );
                }
            }
        }
        // The open leg is added last, so there is always at least one leg.
        multipleLegs.add( currentLeg );

        // Update Leg Properties
        for ( MPRouteLeg leg : multipleLegs ) {
            List<MPRouteStep> legSteps = leg.getSteps();

            double totalTime = 0;
            double totalDistance = 0;

            for ( MPRouteStep step : legSteps ) {
                totalDistance += step.getDistance();
                totalTime += step.getDuration();
            }

            // Leg distance is rounded with a floor of 1, while leg time is rounded with no floor
            // and may be 0.
            float roundedTotalDistance = Math.max( 1, Math.round( totalDistance ) );
            float roundedTotalTime = Math.round( totalTime );

            leg.setStartCoordinate( new MPRouteCoordinate( legSteps.get( 0 ).getStartPoint() ) );
            leg.setEndCoordinate( new MPRouteCoordinate( legSteps.get( legSteps.size() - 1 ).getEndPoint() ) );
            leg.setDistance( new MPRouteProperty( roundedTotalDistance, "", null ) );
            leg.setDuration( new MPRouteProperty( roundedTotalTime, "", null ) );
        }

        listener.onResult( new MPRoute( multipleLegs ), null );
    }

    final List<LabeledPoint> findAccessPoints( String nodeId, String travelMode ) {
        // The travel mode picks the index into the node access tables used by both passes below.
        int vehicle = MPTravelMode.toVehicle( travelMode );

        List<LabeledPoint> accessPoints = new ArrayList<>();

        List<MPNodeData> nodeList = RouteFinder.getNodeList( nodeId );

        // A node id unknown to the loaded route data gives null, unlike no match, which gives an
        // empty list.
        if ( nodeList == null ) return null;

        for ( MPNodeData mpNodeData : nodeList ) {
            int connectionBits = mpNodeData.connectionBits;

            // The first pass takes only access points whose connection bits equal the travel
            // mode's pattern exactly.
            boolean accessPathMatch = mpNodeData.isAccessPoint() && ( connectionBits == MPNodeData.vehicleAccessBits.get( vehicle ) );

            if ( accessPathMatch ) {
                double lat = mpNodeData.coordinate.latitude;
                double lon = mpNodeData.coordinate.longitude;
                double floor = mpNodeData.coordinate.getFloorIndex();
                MPPoint point = new MPPoint( lat, lon, floor );
                String language = QuadaRix.getLanguage();
                HashMap<String, String> labels = mpNodeData.labels;
                // The label is looked up in the current SDK language and is null when the node has
                // no label for it.
                String label = labels != null ? labels.get( language ) : null;
                accessPoints.add( new LabeledPoint( label, connectionBits, point ) );
            }
        }

        // If nothing matched exactly, a second pass takes access points with bit 0 set, or whose
        // bits under the mode's mask equal 1.
        if ( accessPoints.size() == 0 ) {
            for ( MPNodeData mpNodeData : nodeList ) {

                boolean accessPathMatch = false;
                if ( mpNodeData.isAccessPoint() ) {
                    int connectionBits = mpNodeData.connectionBits;
                    accessPathMatch = ( ( connectionBits & 1 ) == 1 ) || ( ( connectionBits & MPNodeData.vehicleAccessMasks.get( vehicle ) ) == 1 );
                }

                if ( accessPathMatch ) {
                    double lat = mpNodeData.coordinate.latitude;
                    double lon = mpNodeData.coordinate.longitude;
                    double floor = mpNodeData.coordinate.getFloorIndex();
                    MPPoint point = new MPPoint( lat, lon, floor );

                    String language = QuadaRix.getLanguage();
                    HashMap<String, String> labels = mpNodeData.labels;
                    String label = labels != null ? labels.get( language ) : null;
                    accessPoints.add( new LabeledPoint( label, mpNodeData.connectionBits, point ) );
                }
            }
        }

        return accessPoints;
    }
}
