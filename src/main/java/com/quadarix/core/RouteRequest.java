/*
 * Requests one route between two points from the directions service and reports it to
 * routeListener. query first answers from cachedResult when origin, destination and graph match;
 * otherwise it fills params and urlBuilder, appends avoids, role keys and an optional transit
 * time, and fetches. onRouteResponse validates the reply, stores it as the new cachedResult and
 * passes on the first route. The setters clear cachedResult when they change a setting, so the
 * next query fetches again.
 */
package com.quadarix.core;

import com.google.gson.JsonSyntaxException;
import com.quadarix.core.errors.MIError;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

@SuppressWarnings( { "WeakerAccess" } )
final class RouteRequest {

    // Reused by every query, cleared and refilled each time, so an instance builds one URL at a
    // time.
    private final HashMap<String, String>             params        = new HashMap<>( 10 );
    private final StringBuilder                       urlBuilder    = new StringBuilder();
    // Last successful reply; reused only for equal from and to, and cleared by the setters and by
    // a graph change.
    private RouteRecord                               cachedResult;
    private final String                              language;
    // Graph of the last fetched query, compared at the next query to invalidate the cache.
    private String                                    graphId;
    private final MPDistanceMatrixServiceInterface matrixService;
    private String                                    travelMode    = "WALKING";
    private Date                                      departureTime;
    private final List<MPUserRole>              userRoles     = QuadaRix.getAppliedUserRoles();
    private boolean                                   departure;
    // Raw list of avoid strings, cast back to String when building the URL and when copied onto
    // returned routes.
    private final ArrayList                           avoidList     = new ArrayList<>();
    // Receives every outcome; while it is null, results and errors are dropped.
    OnRouteResultListener                                          routeListener;

    public RouteRequest( String lang, MPDistanceMatrixServiceInterface distMatrixService ) {
        this.language = lang;
        this.matrixService = distMatrixService;
    }

    /**
     * Requests a route between two points, returning the cached route when it still applies.
     *
     * @param from      the from
     * @param to        the to
     * @param graphId   the graph id
     */

    public final void query( final MPPoint from, final MPPoint to, final String graphId ) {

        MPDebugLog.Assert( from != null, "from != null" );
        MPDebugLog.Assert( to != null, "to != null" );

        if ( from == null || to == null ) {
            if ( this.routeListener != null ) {
                this.routeListener.onRouteResult( null, new MIError( 3007 ) );
            }
            return;
        }

        // Null-safe comparison: switching graph, including to or from null, discards the cached
        // route.
        if ( graphId == null ? this.graphId != null : !graphId.equals( this.graphId ) ) {
            cachedResult = null;
        }
        if ( cachedResult != null && from.equals( cachedResult.getFrom() ) && to.equals( cachedResult.getTo() ) ) {

            // Only exterior routes (no building id) on the TRANSIT venue expire, after 60000 ms;
            // such a route 61 s old is fetched again, while any other matching route is reused
            // regardless of age.
            boolean  isExterior        = this.cachedResult.getBuildingId() == null;
            boolean  isTransitVenue    = this.cachedResult.getVenueId().equalsIgnoreCase( "TRANSIT" );
            long elapsed          = System.currentTimeMillis() - this.cachedResult.getTimestamp();
            boolean  isOlderThanAMinute   = (isExterior) && (isTransitVenue) && (elapsed >= 60000);
            boolean  ok                   = !isOlderThanAMinute;

            if ( ok ) {  // used the cached route

                MPDebugLog.LogD( "w1", "Routing query(): Returning a cached value" );

                MPRouteResult  mpres = cachedResult.getResult();
                MPRoute routes[] = null;

                // A cached reply without routes is reported as 3006 with no new fetch.
                if ( mpres == null || mpres.getRoutes() == null || mpres.getRoutes().size() <= 0 ) {
                    if ( this.routeListener != null ) {
                        this.routeListener.onRouteResult( null, new MIError( 3006 ) );
                    }
                    return;
                }
                // Only the first route is delivered, with the current avoid list copied onto it.
                routes = new MPRoute[mpres.getRoutes().size()];
                routes[0] = mpres.getRoutes().get( 0 );

                if ( this.routeListener != null && routes != null && routes[0] != null ) {
                    routes[0].setAvoids(( String [] )this.avoidList.toArray( new String[0] ));
                    this.routeListener.onRouteResult( routes[0], null );
                }

                return;
            }
        }

        // Stored before the fetch, so the next query compares against this graph even if this
        // request fails.
        this.graphId = graphId;

        final MPUriTemplate QUERY = new MPUriTemplate( "https://api.venue-routing.example/" +
                                                                "{solutionId}/api/directions/{graphId}?" +
                                                                "origin={fromLat},{fromLng},{fromLevel}" +
                                                                "&destination={toLat},{toLng},{toLevel}" +
                                                                "&mode={mode}" +
                                                                "&language={language}" );

        params.clear();
        params.put( "solutionId", QuadaRix.getApiKeyOrEmpty(   ) );
        params.put( "graphId", graphId );
        params.put( "fromLat", FormatUtils.formatCoordinate( from.getLat() ) );
        params.put( "fromLng", FormatUtils.formatCoordinate( from.getLng() ) );
        // The floor index is rounded to a whole level: 1.5 becomes 2 and -0.5 becomes 0.
        params.put( "fromLevel", Integer.toString( Math.round( from.getFloorIndex() ) ) );
        params.put( "toLat", FormatUtils.formatCoordinate( to.getLat() ) );
        params.put( "toLng", FormatUtils.formatCoordinate( to.getLng() ) );
        params.put( "toLevel", Integer.toString( Math.round( to.getFloorIndex() ) ) );
        // Locale.ROOT keeps lowercasing independent of the device language, e.g. "WALKING" becomes
        // "walking".
        params.put( "mode", this.travelMode.toLowerCase( Locale.ROOT ) );
        params.put( "language", this.language );
        //-------------------- Prepare the URL
        urlBuilder.setLength( 0 );
        urlBuilder.append( QUERY.generate( params ) );

        StringBuilder avoidsStrBuilder;
        final int avoidsCount = this.avoidList.size();

        // Add 'avoids'
        if ( avoidsCount > 0 ) {
            // Avoids are joined with commas, e.g. "a" and "b" add "&avoid=a,b".
            avoidsStrBuilder = new StringBuilder();

            avoidsStrBuilder.append( (String) this.avoidList.get( 0 ) );

            for ( int i = 1; i < avoidsCount; ++i ) {
                avoidsStrBuilder.append( ',' ).append( (String) this.avoidList.get( i ) );
            }

            urlBuilder.append( "&avoid=" );
            urlBuilder.append( avoidsStrBuilder.toString() );
        }

        MPUserRole       userRole;
        int                userRolesCount = 0;
        final List<MPUserRole> userRoles      = this.userRoles;

        if ( userRoles != null ) {
            userRolesCount = userRoles.size();
        } else {
            userRolesCount = 0;
        }

        // Add userRoleIds
        if ( userRoles != null && userRolesCount > 0 ) {

            // Role keys are appended the same way, comma-separated, after the avoids.
            final StringBuilder userRoleStrBuilder = new StringBuilder();

            userRoleStrBuilder.append( (this.userRoles.get( 0 )).getKey() );

            for ( int i = 1; i < userRolesCount; ++i ) {
                userRole = this.userRoles.get( i );
                userRoleStrBuilder.append( ',' ).append( userRole.getKey() );
            }

            urlBuilder.append( "&appUserRoleIds=" );
            urlBuilder.append( userRoleStrBuilder.toString() );
        }

        // Add departure or arrival time
        if ( this.travelMode.equalsIgnoreCase( "TRANSIT" ) && this.departureTime != null ) {
            // A past time is moved up to now and the field itself is overwritten, so later queries
            // also use the clamped time; it is sent as epoch milliseconds.
            final Date        now    = new Date( System.currentTimeMillis() );
            if ( this.departureTime.before( now ) ) {
                this.departureTime = now;
            }
            final String timeStr = Long.toString( departureTime.getTime() );
            // The departure flag from setTime chooses between departure_time and arrival_time.
            if ( this.departure ) {
                urlBuilder.append( "&departure_time=" );
            } else {
                urlBuilder.append( "&arrival_time=" );
            }
            urlBuilder.append( timeStr );
        }

        // Request the route
        final ApiRequest request = new ApiRequest.ApiRequestBuilder( urlBuilder.toString() ).build();

        // from and to are captured so the reply is stored against the points that produced it.
        NetworkManager.fetch( request, ( ApiRequest sentRequest, String result, int statusCode, String message ) ->
            onRouteResponse( request, from, to, sentRequest, result, statusCode, message ) );
    }

    // Null is ignored. The comparison ignores case, so switching from "WALKING" to "walking" keeps
    // both the old spelling and the cached route.
    public final void setTravelMode( String mode ) {
        if ( mode == null ) {
            return;
        }

        if ( !this.travelMode.equalsIgnoreCase( mode ) ) {
            this.travelMode = mode;
            cachedResult = null;
        }
    }

    // Duplicates are kept, and each call discards the cached route even if the value was already
    // present.
    public final void addAvoid( String avoid ) {
        this.avoidList.add( avoid );
        cachedResult = null;
    }

    // A null time leaves out the time parameter; any call discards the cached route.
    public final void setTime( Date time, boolean departure ) {
        this.departureTime = time;
        this.departure = departure;
        cachedResult = null;
    }


    // Makes at most one listener call: 3001 with the status code for a non-200 or empty body, 3009
    // for malformed JSON, 3006 for an OK reply without routes, 3001 with the server's status and
    // message for any other status, otherwise the first route.
    private void onRouteResponse( ApiRequest request, final MPPoint from, final MPPoint to, final ApiRequest result, final String jsonText, final int statusCode, final String message ) {
        if ( statusCode != 200 || jsonText == null || jsonText.isEmpty() ) {

            MPDebugLog.LogE( "w1", "query() - ERROR -> result: " + jsonText + ", status: " + statusCode );

            if ( this.routeListener != null ) {
                this.routeListener.onRouteResult( null, new MIError( 3001, statusCode ) );
            }
            return;
        }

        final MPRouteResult routeResult;

        try {
            routeResult = MPJsonParser.parse( jsonText, MPRouteResult.class );
        } catch ( JsonSyntaxException jse ) {
            if ( this.routeListener != null ) {
                this.routeListener.onRouteResult( null, new MIError( 3009, jse.getMessage() ) );
            }
            return;
        }

        final String status = routeResult.getStatus();

        if ( status.equalsIgnoreCase( "OK" ) ) {
            final List<MPRoute> routes      = routeResult.getRoutes();
            final int             routeCount  = routes.size();
            if ( routeCount > 0 ) {

                final MPRoute route = routes.get( 0 );     // Only first

                // The whole reply is cached with the points, time, travel mode and graph, even
                // when no listener is set; failed replies leave the previous cachedResult in
                // place.
                this.cachedResult = new RouteRecord( routeResult, from, to, System.currentTimeMillis(), this.travelMode, this.graphId );

                if ( this.routeListener != null ) {
                    if ( route != null ) {
                        route.setAvoids(( String [] )this.avoidList.toArray( new String[0] ));
                    }

                    // Legs are marked as coming from the server only on this path, not when the
                    // cached route is returned.
                    for ( final MPRouteLeg leg : route.getLegs() ) {
                        leg.setFromServer( true );
                    }

                    this.routeListener.onRouteResult( route, null );
                }

            } else {
                if ( this.routeListener != null ) {
                    this.routeListener.onRouteResult( null, new MIError( 3006 ) );
                }
            }

        } else {

            if ( this.routeListener != null ) {

                final String errMsg = status + ": " + routeResult.errorMessage;

                this.routeListener.onRouteResult( null, new MIError( 3001, errMsg ) );
            }
        }
    }
}
