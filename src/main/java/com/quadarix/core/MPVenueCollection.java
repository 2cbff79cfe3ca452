/*
 * Holds the venue list together with two lookup maps, one by id and one by lower-cased
 * administrative id, which indexVenues rebuilds from the list. updateFrom merges a newer
 * collection in place: it reuses existing venue objects and tags venues with a state value (1 new,
 * 2 updated, 3 removed), and clearVenueStates resets that value to 0. Other methods look venues up
 * by id, name, graph id or the default-venue setting, find the venue nearest a point, or list the
 * venues that overlap given bounds.
 */
package com.quadarix.core;

import android.text.TextUtils;

import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class MPVenueCollection {

    /**
     * The list given to the constructor is stored as is, and updateFrom clears and refills it, so
     * it must be mutable.
     */
    private final List<MPVenue>            venues;
    private final HashMap<String,MPVenue>  venuesById;
    private final HashMap<String,MPVenue>  venuesByName;
    private final AtomicBoolean            updating          = new AtomicBoolean();

    private MPVenue defaultVenue;

    MPVenueCollection( List<MPVenue> venues ) {
        this.venues = venues;
        final int size = venues.size();
        venuesById = new HashMap<>(size);
        venuesByName = new HashMap<>(size);
        indexVenues();
    }

    // - Private methods ---------------------------------------------------------------------------

    private void indexVenues() {

        // Empty aliases and data fields are set to null first. With a duplicate id or name, the
        // later venue replaces the earlier one in the map. Each venue needs a non-null
        // administrative id because it is lower-cased here.
        for( MPVenue venue: this.venues) {

            venue.clearEmptyVenueInfoArray();
            venue.clearEmptyDataFields();
            venuesById.put( venue.getId(), venue );
            venuesByName.put( venue.getAdministrativeId().toLowerCase(Locale.ROOT), venue );
        }
    }

    // ---------------------------------------------------------------------------------------------


    // - Package methods ---------------------------------------------------------------------------

    public static MPVenue getVenueClosestToCameraTarget( MPLatLng point, List<MPVenue> venues ) {

        MPVenue venue = null;

        if( point == null || venues == null || venues.isEmpty() ) return venue;

        double nearestDistanceSq = Double.MAX_VALUE;

        final double pointLongitude = point.getLng();
        final double pointLatitude = point.getLat();

        for( MPVenue currentVenue : venues ) {

            for( double[][] linearRing : currentVenue.getCoordinates() ) {

                // Coordinates are read as [lng, lat]. Each edge joins two neighbouring vertices,
                // walking from the last vertex back to the first with p1 trailing p2.
                double[] p1 = linearRing[linearRing.length - 1];
                for( int i = linearRing.length - 2;  i >= 0; i-- ) {

                    double[] p2 = linearRing[i];

                    double distanceSq = MPFastSphericalUtils.getSquaredDistanceToLine( pointLongitude, pointLatitude, p1[0], p1[1], p2[0], p2[1] );
                    // Strict less-than keeps the earlier venue on a tie. The result is the venue
                    // with the nearest edge, which need not contain the point.
                    if( distanceSq < nearestDistanceSq ) {

                        nearestDistanceSq = distanceSq;
                        venue = currentVenue;
                    }

                    p1 = p2;
                }
            }
        }

        return venue;
    }

    /**
     * boxA is read as [minLng, minLat, maxLng, maxLat]. For example, [0,0,2,2] against bounds from
     * (1,1) to (3,3) gives 1×1 = 1, and boxes that only touch give 0.
     */
    public static double intersectionArea( double[] boxA, MPLatLngBounds boxB ) {

        final double xA = Math.max( boxA[0], boxB.getSouthWest().getLng() );
        final double yA = Math.max( boxA[1], boxB.getSouthWest().getLat() );
        final double xB = Math.min( boxA[2], boxB.getNorthEast().getLng() );
        final double yB = Math.min( boxA[3], boxB.getNorthEast().getLat() );

        final double deltaX = ( xB - xA );
        final double deltaY = ( yB - yA );

        return ( deltaX < 0 || deltaY < 0 ) ? 0 : deltaX * deltaY; // No overlap
    }


    final void updateFrom( MPVenueCollection newCollection ) {

        updating.set( true );

        List<MPVenue> newVenues = newCollection.venues;
        List<MPVenue> updatedVenues = new ArrayList<>( newVenues.size() );

        // Because the loop runs backwards, updatedVenues holds the new venues in reverse order.
        for( int index=newVenues.size()-1; index >= 0; index-- ) {

            MPVenue venue = newVenues.get(index);
            String venueId = venue.getId();
            MPVenue venueInMemory = venuesById.get(venueId);

            if ( venueInMemory != null ) {

                // The existing object is refreshed in place, so references held elsewhere stay the
                // same object. It is tagged 2, while a venue with an unknown id is added as given
                // and tagged 1.
                venueInMemory.copyFrom( venue );
                venueInMemory.setStateBits( 2 );
                updatedVenues.add( venueInMemory );
            }
            else {
                venue.setStateBits( 1 );
                updatedVenues.add( venue );
            }
        }

        // removeAll matches on MPVenue.equals, which compares ids, so the venues left are those
        // absent from the new data. They are tagged 3 and then dropped from the list.
        venues.removeAll( updatedVenues );

        if( !venues.isEmpty() ) {
            // Any venues that were not part of an update are deleted, so we set the mode accordingly.
            for( MPVenue venue: venues ) {
                venue.setStateBits( 3 );
            }
        }

        venues.clear();
        venues.addAll( updatedVenues );
        venuesById.clear();
        venuesByName.clear();

        indexVenues();

        updating.set( false );
    }




    final List<MPVenue> getVenueList() {
        return venues;
    }

    // ---------------------------------------------------------------------------------------------


    // - Public methods ----------------------------------------------------------------------------

    public MPVenue getDefaultVenue() {

        // The result is cached after the first lookup.
        if( defaultVenue == null ) {

            MPAppConfig appConfig = QuadaRix.getAppConfig();
            if( appConfig != null ) {

                HashMap<String, String> appSettings = appConfig.getAppSettings();
                if( appSettings != null ) {

                    String defaultVenueId = appSettings.get( "defaultVenue" );
                    if( defaultVenueId != null ) {
                        try {
                            for( MPVenue venue: venues ) {
                                // The configured id is matched case-sensitively; when there is no
                                // setting or no match, the first venue in the list is used.
                                if( defaultVenueId.equals( venue.getId()) ) {
                                    defaultVenue = venue;
                                    break;
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            MPDebugLog.LogE(this.getClass().getSimpleName(), "Default venue was null!" );
                        }
                    }
                }
            }

            if( defaultVenue == null && venues != null && !venues.isEmpty() )
                defaultVenue = venues.get(0);
        }

        return defaultVenue;
    }

    public MPVenue getVenueById( String venueId ) {

        // This is a linear, case-insensitive scan and does not use venuesById.
        if( venues == null || TextUtils.isEmpty(venueId)) return null;

        for (MPVenue venue : venues) {
            if (venue != null && venue.getId().equalsIgnoreCase(venueId)) {
                return venue;
            }
        }

        return null;
    }

    public MPVenue getVenueByName( String name ) {

        if( !TextUtils.isEmpty(name) ) {
            // Lower-casing with Locale.ROOT matches the index keys, so this lookup ignores case.
            return venuesByName.get(name.toLowerCase(Locale.ROOT));
        }

        return null;
    }

    public List<MPVenue> getVenues() {
        // A read-only view over the live list, so it reflects later updates.
        return Collections.unmodifiableList( venues );
    }

    public List<MPVenue> getVenuesInBounds( MPLatLngBounds bounds ) {

        if( venues == null ) return null;

        List<MPVenue> venuesInBounds = new ArrayList<>( venues.size() );

        MPVenue mainVenue = null;
        double largestIntersectionArea = 0;

        double minX = bounds.getSouthWest().getLng();
        double minY = bounds.getSouthWest().getLat();
        double maxX = bounds.getNorthEast().getLng();
        double maxY = bounds.getNorthEast().getLat();

        for( MPVenue venue: venues ) {

            double[] boundingBox = venue.getBoundingBoxAsArray();
            // A venue is kept when its bounding box overlaps or touches the bounds; venues with no
            // bounding box are skipped.
            if( boundingBox == null || maxX < boundingBox[ 0 ] || minX > boundingBox[ 2 ] ||
                    maxY < boundingBox[ 1 ] || minY > boundingBox[ 3 ] ) continue;

            double intersectionArea = intersectionArea( boundingBox, bounds );
            // With >= starting from 0, the first overlapping venue becomes main even at zero area,
            // and a later venue with an equal area takes its place.
            if( intersectionArea >= largestIntersectionArea ) {
                largestIntersectionArea = intersectionArea;
                mainVenue = venue;
            }

            venuesInBounds.add( venue );
        }

        // Ensure that the venue that covers the largest intersecting area is at
        //  the beginning of the list
        int mainVenueIndex = venuesInBounds.indexOf( mainVenue );
        // This swaps rather than moves: [A, B, C] with C largest becomes [C, B, A].
        if( mainVenueIndex > 0 && venuesInBounds.size() > 1 ) {
            Collections.swap( venuesInBounds, 0, mainVenueIndex );
        }

        return venuesInBounds;
    }

    final void clearVenueStates() {

        for( MPVenue venue : venues ) {

            venue.clearStateBits();
        }
    }

    final MPVenue getVenueByGraphId( final String venueGraphId ){

        if( venues == null || TextUtils.isEmpty(venueGraphId) ) return null;

        for (MPVenue venue : venues) {
            // The comparison ignores case, and a venue whose graph id is null never matches.
            if (venue != null && venueGraphId.equalsIgnoreCase(venue.getGraphId())) {
                return venue;
            }
        }

        return null;
    }

    // ---------------------------------------------------------------------------------------------

}
