package com.quadarix.core;

import com.google.gson.annotations.SerializedName;
import com.quadarix.core.models.MPLatLngBounds;
import com.quadarix.core.models.MPMapStyle;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * This class represents a QuadaRix venue.
 */
public class MPVenue implements MPEntity {

    @SerializedName( "id" )
    private String                  id;

    /**
     * The JSON "name" key is stored as the administrative id. getName reads venueInfo instead.
     */
    @SerializedName( "name" )
    private String                  administrativeId;

    @SerializedName( "venueInfo" )
    private MPVenueInfo             venueInfo;

    @SerializedName( "externalId" )
    private String                  externalId;

    @SerializedName( "anchor" )
    private MPPoint                 anchor;

    @SerializedName( "geometry" )
    private MPPolygonGeometry       geometry;

    @SerializedName( "status" )
    private Integer status;

    @SerializedName( "defaultFloor" )
    private Integer                 defaultFloor;

    @SerializedName( "floorNames" )
    private HashMap<String,String>  floorNames;

    @SerializedName( "styles" )
    private List<MPMapStyle>        styles;

    @SerializedName( "graphId" )
    private String                  graphId;

    @SerializedName( "tilesUrl" )
    private String                  tilesUrl;

    @SerializedName( "entryPoints" )
    private MPPoint[]               entryPoints;

    /**
     * Not read from JSON. It is set through setCustomerId or the Builder.
     */
    private String                  customerId;

    int index;
    MPLocation location; // Pseudo field to help us treat this Venue as a MPLocation

    private MPLatLngBounds cachedBounds;

    /**
     * Built once, lazily, from entryPoints by getEntryPoints.
     */
    private List<MPPoint> cachedEntryPoints;

    /*
     * For private use to keep track of when updating state
     */
    private int stateFlags; // The state is kept in the two lowest bits

    /**
     * A new venue starts in state 1, the value updateFrom also assigns to venues that were not
     * already known.
     */
    MPVenue() {
        setStateBits( 1 );
    }

    // - Package methods ------------------------------------------------------------------------

    final void copyFrom( MPVenue venue ) {

        // id is kept because callers match venues by it. customerId, status, index and the state
        // bits are not copied. Copied fields are shared by reference with the source, not
        // deep-copied.
        this.administrativeId = venue.administrativeId;
        this.anchor = venue.anchor;
        this.venueInfo = venue.venueInfo;
        this.geometry = venue.geometry;
        this.floorNames = venue.floorNames;
        this.defaultFloor = venue.defaultFloor;
        this.graphId = venue.graphId;
        this.tilesUrl = venue.tilesUrl;
        this.styles = venue.styles;
        this.entryPoints = venue.entryPoints;
        this.externalId = venue.externalId;
        // Derived caches are dropped so bounds and the pseudo location are rebuilt from the new
        // data.
        this.cachedBounds = null;
        this.location = null;
        this.cachedEntryPoints = null;
    }


    final MPLocation getLocation()
    {
        if( location == null )
        {
            // Built on first use and then cached. venueInfo must be non-null. The floor index is
            // fixed at 0, and the category and location type are both "venue".
            MPLocation.Builder builder = new MPLocation.Builder( this.id );
            builder.setName( venueInfo.getName() )
                    .setCategories( Collections.singletonList( "venue" ) )
                    .setAliases( venueInfo.getAliases() )
                    .setExternalId( this.externalId )
                    .setGeometry( this.geometry )
                    .setLocationType( "venue" )
                    .setFloorIndex( 0 )
                    .setStatus( status );
            location = builder.build();
        }


        return location;
    }

    final int getStateValue(){
       // Only the two lowest bits hold the state, so the range is 0–3.
       return stateFlags & 3;
    }

    // Replaces an empty aliases array with null
    final void clearEmptyVenueInfoArray(){

        // venueInfo must be non-null. Empty is normalised to null so "no aliases" has a single
        // representation.
        String[] aliases = this.venueInfo.aliases;
        if( aliases != null && aliases.length == 0 ) this.venueInfo.aliases = null;
    }

    final void clearEmptyDataFields() {
        // venueInfo must be non-null. An empty map becomes null, as with aliases.
        HashMap<String, MPDataField> dataFields = this.venueInfo.dataFields;
        if( dataFields != null && dataFields.size() == 0 ) this.venueInfo.dataFields = null;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( obj == null || getClass() != obj.getClass() )
        {
            return false;
        }
        MPVenue venue = (MPVenue) obj;
        // Equality is by id only, and id must be non-null. MPVenueCollection's removeAll relies on
        // this.
        return this.id.equals( venue.id );
    }

    @Override
    public int hashCode()
    {
        return this.id.hashCode();
    }

    /**
     * Returns this venue's administrative id.
     *
     * @return this venue's administrative id
     */
     public String getAdministrativeId() {
        return administrativeId;
    }

    /**
     * Returns a MPPoint with the coordinate that this venue is most likely to be.
     *
     * @return point location
     */
    public MPPoint getAnchor() {
        return this.anchor;
    }

    public final double[] getBoundingBoxAsArray() {
        // geometry must be non-null. MPVenueCollection reads the box as [minLng, minLat, maxLng,
        // maxLat].
        return this.geometry.mBbox;
    }

    /**
     * Returns the bounds of this venue
     *
     * @return this venue bounds
     */
    @Override
    public MPLatLngBounds getBounds()
    {
        if( cachedBounds != null )
        {
            return cachedBounds;
        }
        // The first non-null bounds are cached. Null geometry returns null, and the lookup is
        // tried again on the next call.
        return geometry != null ? cachedBounds = geometry.getLatLngBounds() : null;
    }

    /**
     * @return all outer linear ring coordinates of the polygon representing this venue's boundaries
     */
    public double[][][] getCoordinates() {
        return this.geometry.mCoordinates;
    }

    /**
     * Get the Id of the business having this Venue as part of their space.
     *
     * @return the Id of the business owning this Venue
     */
    public String getCustomerId() {
        return this.customerId;
    }

    /**
     * Gives the default floor index value of this Venue.
     * @return the default floor index value of this Venue or a floor index of zero (0) if this is
     * not set for the Venue.
     */
    public int getDefaultFloor()
    {
        // A missing default floor yields 0.
        int defaultFloorValue = 0;

        if( defaultFloor != null )
        {
            try
            {
               defaultFloorValue = defaultFloor;
            }
            catch( NumberFormatException e )
            {
                MPDebugLog.LogE( "MPVenue", String.format( "Unable to parse default floor (value: %s)", defaultFloor ) );
            }
        }

        return defaultFloorValue;
    }

    /**
     * Returns the default map style
     *
     * @return the default map style
     */
    public MPMapStyle getDefaultMapStyle() {

        // styles must be non-null. The first style is the default, and an empty list gives null.
        if( styles.size() > 0 ) return styles.get(0);
        return null;
    }

    /**
     * Returns the fully typed venue entry points list.
     * @return A list of the venue's entry points.
     */
    public List<MPPoint> getEntryPoints() {
        if (cachedEntryPoints == null) {
            // entryPoints must be non-null. The list is a fixed-size view backed by that array.
            cachedEntryPoints = Arrays.asList(entryPoints);
        }
        return cachedEntryPoints;
    }

    /**
     * Raw data as array of entry points
     * @return The raw data containing the venue's entry points.
     */
    public MPPoint[] getEntryPointsAsArray() {
        return this.entryPoints;
    }

    /**
     * @return this venue's external Id, or null if there is none.
     */
    public String getExternalId(){
        return this.externalId;
    }

    /**
     * Returns the field data object by the field name or key, if it exists,
     * otherwise the return value is null.
     *
     * @param key - The name or key of the field to be looked up.
     * @return MPDataField if it exists, otherwise null.
     */
    public MPDataField getField( String key ) {

        // venueInfo must be non-null. A null key or missing data fields return null.
        HashMap<String, MPDataField> dataFields = venueInfo.dataFields;
        if( dataFields != null && key != null ) {

            return dataFields.get( key );
        }

        return null;
    }

    public MPPolygonGeometry getGeometry(){
        return this.geometry;
    }

    /**
     * Gives the id for the venue implicit routing graph.
     * @return the venue implicit routing graph id or null if this venue don't have a venue
     * implicit routing graph.
     */
    public String getGraphId() {
        return this.graphId;
    }

    /**
     * Gives the ID of this MPVenue.
     *
     * @return the ID of this MPVenue
     */
    public String getId() {
        return this.id;
    }

    /**
     * Gives the map styles for this Venue.
     * @return the list with MapStyles for this venue, or null if no map styles are set
     */
    public List<MPMapStyle> getMapStyles() {
        return this.styles;
    }

    /**
     * Convenience accessor, get this venue name
     *
     * @return this venue name or null if not defined
     */
    public String getName() {
        return this.venueInfo != null ? this.venueInfo.getName() : null;
    }


    /**
     * Get the anchor of this venue
     *
     * @return the position of this venue
     */
    @Override
    public MPPoint getPosition()
    {
        return getAnchor();
    }

    public String getTilesUrl()
    {
        return this.tilesUrl;
    }

    /**
     * Returns the venue information object.
     *
     * @return the venue information object
     */
    public MPVenueInfo getVenueInfo(){
        return this.venueInfo;
    }

    /**
     * Determines if there is a venue implicit routing graph for this Venue.
     *
     * @return true if there is a venue implicit routing graph for this Venue or false
     * if this Venue don't have routing graph.
     */
    public boolean hasGraph() {

        final String graphId = getGraphId();
        if( graphId == null ) return false;

        GraphResponse routeGraphResponse = QuadaRix.getInstance().getRouteGraph();
        // Returns false while no route graph is loaded or when it has no graph with this id.
        return routeGraphResponse != null && routeGraphResponse.findGraph( getGraphId() ) != null;
    }

    @Override
    public boolean isPoint()
    {
        return false;
    }

    /**
     * Test if a given point is found inside the boundaries of the polygon representing this venue
     *
     * @param point the point of interest
     * @return true if the given point is found within the venue boundaries
     */
    public boolean isInside( MPPoint point ) {
        // A null geometry or null point gives false.
        return  this.geometry != null && point != null && this.geometry.isInside( point );
    }

    public boolean isMapStyleValid( MPMapStyle mapStyle ) {
        // styles must be non-null. Matching uses MPMapStyle.equals.
        for( MPMapStyle style : styles ) {

            if( style.equals( mapStyle ) ) return true;
        }

        return false;
    }


    public void setCustomerId( String customerId ) {
        this.customerId = customerId;
    }

    @Override
    public String toString() {
       return super.toString();
    }


    // - Package methods ------------------------------------------------------------------------

    final void setStateBits( int stateBits )
    {
        // Only the lowest two bits are replaced. Higher bits of stateFlags are preserved, and
        // higher bits of stateBits are ignored. For example, flags 0b110 with stateBits 1 gives
        // 0b101.
        stateFlags = ( stateFlags & ~3 ) | ( stateBits & 3 );
    }

    final void clearStateBits()
    {
        // Resets the state to 0 and keeps the higher bits.
        stateFlags = ( stateFlags & ~3 );
    }

    // -------------------------------------------------------------------------------------------

    // - Builder class --------------------------------------------------------------------------

    protected static class Builder {

        private String venueId;
        private String customerId;

        /**
         * Only id and customerId are set. Every other field stays null, and the state starts at 1.
         */
        public MPVenue build() {

            final MPVenue venue = new MPVenue();
            venue.id = venueId;
            venue.customerId = customerId;

            return venue;
        }

        public Builder setCustomerId( String customerId ) {
            this.customerId = customerId;
            return this;
        }

        public Builder setVenueId( String venueId ) {
            this.venueId = venueId;
            return this;
        }
    }
}
