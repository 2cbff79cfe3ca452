/*
 * Fetches a distance matrix for a venue: getMatrix turns origin and destination point lists into a
 * templated URL, appends the applied user-role keys and sends it through NetworkManager.
 * handleResponse then decides from the parsed reply which MIError, if any, goes to the caller's
 * listener. The user roles are fetched once when the object is built and reused by every call.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;

import java.util.HashMap;
import java.util.List;

// CHECKSTYLE:OFF
final class DistanceMatrixRequest implements MPDistanceMatrixServiceInterface {

    private final String venueId;
    private final List<MPUserRole> userRoles;

    DistanceMatrixRequest(String venueId ) {
        this.venueId = venueId;
        this.userRoles = QuadaRix.getAppliedUserRoles();
    }

    /**
     * Separates the points with '|', percent-encoded for the URL, so three points give
     * "a%7Cb%7Cc". The list must hold at least one point.
     */
    private String joinPoints( List<MPPoint> points ) {

        final StringBuilder coordStr = new StringBuilder();
        final int           size        = points.size();

        MPPoint p     = points.get( 0 );

        coordStr.append( p.toCoordinateString() );

        for ( int i = 1; i < size; ++i ) {
            p = points.get( i );

            coordStr.append( "%7C" );
            coordStr.append( p.toCoordinateString() );
        }

        return coordStr.toString();
    }

    @Override
    public final void getMatrix( List<MPPoint> locations,
                                           List<MPPoint> destinations,
                                           OnDistanceMatrixResultListener listener,
                                           boolean travelForward ) {

        MPUserRole                    userRole;
        final MPUriTemplate QUERY = new MPUriTemplate( "https://api.venue-routing.example/" +
                "{solutionId}/api/distancematrix/{venue}?graphId={graphId}&origins={origins}&destinations={destinations}" );

        final HashMap<String, String> params = new HashMap<>( 10 );

        params.put( "venue", this.venueId );
        // The venue id fills both the venue path segment and the graphId parameter.
        params.put( "graphId", this.venueId );

        // travelForward false swaps the lists, so the given destinations become origins in the
        // URL.
        if ( travelForward ) {
            params.put( "origins", joinPoints( locations ) );
            params.put( "destinations", joinPoints( destinations ) );
        } else {
            params.put( "origins", joinPoints( destinations ) );
            params.put( "destinations", joinPoints( locations ) );
        }

        params.put( "solutionId", QuadaRix.getApiKeyOrEmpty() );
        String url = QUERY.generate( params );

        // Append appUserRoleIds
        if ( this.userRoles != null && this.userRoles.size() > 0 ) {

            // Keys are joined with plain commas and appended after template expansion, e.g. roles
            // "a" and "b" add "&appUserRoleIds=a,b"; a null or empty list adds nothing.
            final StringBuilder strBuilder = new StringBuilder();
            final String        appendChar = ",";

            strBuilder.append( this.userRoles.get( 0 ).getKey() );

            for ( int i = 1, l = this.userRoles.size(); i < l; i++ ) {
                userRole = this.userRoles.get( i );
                strBuilder.append( appendChar ).append( userRole.getKey() );
            }

            url = url.concat( "&appUserRoleIds=" ).concat( strBuilder.toString() );
        }

        ApiRequest request = new ApiRequest.ApiRequestBuilder( url ).build();

        NetworkManager.fetch( request, ( ApiRequest req, String result, int statusCode, String msg ) ->
                handleResponse( listener, req, result, statusCode, msg ) );
    }

    /**
     * Starts from error 3002 and clears it only when the code is below 300, the body is non-empty,
     * parsing succeeds, the top-level status is OK, and at least one element across all rows is
     * OK.
     */
    private void handleResponse( OnDistanceMatrixResultListener listener, ApiRequest request,
                                 String result, int statusCode, String msg ) {

        MIError err = new MIError( 3002 );
        MPDistanceMatrixResponse matrixResult = null;

        if ( statusCode < 300 && result != null && !result.isEmpty() ) {

            matrixResult = MPJsonParser.parse( result, MPDistanceMatrixResponse.class );

            if ( matrixResult != null ) {
                String status = matrixResult.getStatus();

                if ( status.equalsIgnoreCase( "OK" ) ) {
                    final List<MPDistanceMatrixResponse.Row> rows = matrixResult.getRows();

                    if ( rows != null && rows.size() > 0 ) {

                        int elemCount = 0, okCount = 0;
                        List<MPDistanceMatrixResponse.DistanceMatrixElement> elements;

                        // Counts every element and the OK ones; one OK element is enough, so a 2×2
                        // matrix with three failed cells still ends with err null.
                        for ( final MPDistanceMatrixResponse.Row row : rows ) {
                            elements = row.getElements();
                            if ( elements != null ) {
                                for ( final MPDistanceMatrixResponse.DistanceMatrixElement el : elements ) {
                                    ++elemCount;
                                    status = el.getStatus();
                                    if ( status.equalsIgnoreCase( "OK" ) ) {
                                        ++okCount;
                                    }
                                }
                            }
                        }

                        // Rows holding no elements, or no element with status OK, give 3006.
                        if ( elemCount <= 0 || okCount <= 0 ) {
                            err = new MIError( 3006 );
                        } else {
                            err = null;
                        }
                    } // if ( rows != null && ( rows.size() > 0 )

                } // if ( status.equalsIgnoreCase( "OK" ) )

            }

        }

        // 403 overrides everything with error 100 and no result; otherwise a parsed response is
        // passed along even when err is set, e.g. a top-level status other than OK arrives with
        // error 3002.
        if ( statusCode == 403 ) {
            listener.onDistanceMatrixResult( null, new MIError( 100, 403 ) );
        } else {
            listener.onDistanceMatrixResult( matrixResult, err );
        }
    }
}
