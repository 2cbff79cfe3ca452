/*
 * Holds a latitude/longitude box as four edge values, with corner objects and a lazily computed
 * area derived from them. Every constructor and update call ends in resetCorners, which rebuilds
 * the corners and invalidates the cached area, so the edges should change only through update. The
 * box converts to MICoordinateBounds, MPLatLngBounds and a comma-separated text form, and tests
 * points and locations for containment.
 */
package com.quadarix.core;

import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;
import com.mapspeople.micommon.MICoordinate;
import com.mapspeople.micommon.MICoordinateBounds;

import java.util.Locale;

public class MPMapExtend
{
    public double north;
    public double east;
    public double south;
    public double west;

    /**
     * Negative means not yet computed; area() fills it and resetCorners clears it.
     */
    private double cachedArea;

    private MPLatLng southWestCorner;
    private MPLatLng northEastCorner;

    public MPMapExtend( MPLatLngBounds bounds )
    {
        north = bounds.getNorthEast().getLat();
        east = bounds.getNorthEast().getLng();
        south = bounds.getSouthWest().getLat();
        west = bounds.getSouthWest().getLng();

        resetCorners();
    }

    public MPMapExtend( MPLatLng southWest, MPLatLng northEast )
    {
        north = northEast.getLat();
        east = northEast.getLng();
        south = southWest.getLat();
        west = southWest.getLng();

        resetCorners();
    }

    private void resetCorners()
    {
        southWestCorner = new MPLatLng( south, west );
        northEastCorner = new MPLatLng( north, east );
        cachedArea = -1;
    }

    final MICoordinateBounds toCoordinateBounds(){
        // The first coordinate passed is the north-east corner and the second the south-west
        // corner.
        return new MICoordinateBounds(new MICoordinate(north, east), new MICoordinate(south, west));
    }

    public double area()
    {
        if( cachedArea < 0) {
            // MPFastSphericalUtils is built from the south latitude and measures the area spanned
            // by the two corners.
            double area = new MPFastSphericalUtils(south).area(southWestCorner, northEastCorner);

            // Non-positive areas are replaced by a small positive value
            if (area <= 0)
                area = 1e-3f;
            // A degenerate box, such as one with south equal to north, thus caches about 1e-3 and
            // never reports zero.
            cachedArea = area;
        }
        return cachedArea;
    }

    public boolean isInside(MPPoint point)
    {
        double lat = point.getLat();
        double lng = point.getLng();
        // Edges are inclusive and compared directly, so a box whose west is greater than east
        // contains no point.
        return (lat <= north && lat >= south && lng <= east && lng >= west);
    }

    public MPLatLngBounds toLatLngBounds()
    {
        if( southWestCorner == null || northEastCorner == null ) resetCorners();

        return new MPLatLngBounds( southWestCorner, northEastCorner );
    }

    public String toUrlValue()
    {
        // Locale.ROOT keeps a dot as decimal separator; the order is south, west, north, east, so
        // a south of 55.5 and west of 12.25 print as 55.5000000000,12.2500000000 first.
        return String.format(Locale.ROOT, "%.10f,%.10f,%.10f,%.10f", south, west, north, east);
    }

    public void update( MPLatLngBounds bounds )
    {
        north = bounds.getNorthEast().getLat();
        east = bounds.getNorthEast().getLng();
        south = bounds.getSouthWest().getLat();
        west = bounds.getSouthWest().getLng();
        resetCorners();
    }

    public void update( MPLatLng southWest, MPLatLng northEast )
    {
        north = northEast.getLat();
        east = northEast.getLng();
        south = southWest.getLat();
        west = southWest.getLng();
        resetCorners();
    }

    public boolean isInside(MPLatLng location) {
        double lat = location.getLat();
        double lng = location.getLng();
        return ((lat <= north) && (lat >= south) && (lng <= east) && (lng >= west));
    }

    public boolean isInside(MPLocation location) {
        MPPoint point = location.getPoint();
        double lat = point.getLat();
        double lng = point.getLng();
        return ((lat <= north) && (lat >= south) && (lng <= east) && (lng >= west));
    }
}
