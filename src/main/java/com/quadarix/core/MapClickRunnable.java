/*
 * Turns a map click into location results. A screen-space square about 48 dp wide is centred on
 * the click and converted into a map extent. The locations overlapping it on the floor are
 * filtered to visible, large-enough ones that contain the point, and then sorted smallest first.
 * The list goes to mapClickListener, which can consume the click. Otherwise the first entry goes
 * to selectionListener.
 */
package com.quadarix.core;

import android.content.Context;
import android.graphics.Point;

import com.quadarix.core.models.MPLatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class MapClickRunnable implements Runnable {

    MPLatLng latLng;
    MPIProjection projection;
    OnLocationSelectedListener selectionListener;
    Context context;
    int floorId;
    ArrayList<MPLocation> visibleLocations;
    MPOnMapClickListener mapClickListener;

    MapClickRunnable(MPLatLng latLng, MPIProjection proj, OnLocationSelectedListener locListener, Context context, int floorId, ArrayList<MPLocation> visibleLocations, MPOnMapClickListener cl) {
        this.latLng = latLng;
        this.projection = proj;
        this.selectionListener = locListener;
        this.context = context;
        this.floorId = floorId;
        this.visibleLocations = visibleLocations;
        mapClickListener = cl;
    }

    @Override
    public final void run() {

        // No context means the map is not usable, so the click is dropped.
        if (context == null) {
            return;
        }

        final Point markerPoint = projection.toScreenLocation(latLng);
        assert markerPoint != null;
        // Shifting right by 1 halves the 48 dp width into a radius. For example, if dpToPx(48)
        // returns 144, the radius is 72 px.
        final int radiusInPixels = DisplayUtils.dpToPx(48) >> 1;

        // Screen y grows downward, so A is the upper-right corner and B the lower-left. The extent
        // below receives B first and A second.
        final Point pointA = new Point(markerPoint.x + radiusInPixels, markerPoint.y - radiusInPixels);
        final Point pointB = new Point(markerPoint.x - radiusInPixels, markerPoint.y + radiusInPixels);

        final MPLatLng latLngA = projection.fromScreenLocation(pointA);
        final MPLatLng latLngB = projection.fromScreenLocation(pointB);

        // Projection back to the map can fail for points off the map, and then there is no extent
        // to query.
        if (latLngA == null || latLngB == null) {
            return;
        }

        //get the map extent
        final MPMapExtend mapExtent = new MPMapExtend(latLngB, latLngA);
        //get locations within the extent
        final List<MPLocation> locations = QuadaRix.getInstance().getLocationsOverlappingRect(mapExtent, floorId);
        // Only keep locations whose area is larger than a fraction of the click extent's area.
        final float areaThresholdPixels = 0.3402778f;
        // The threshold scales with the extent's area. For example, an area of 100 gives about
        // 34.03, so a location must have a larger area than that to count as a hit.
        final float areaThresholdMeters = (float) mapExtent.area() * areaThresholdPixels;

        final ArrayList<MPLocation> filteredLocations = new ArrayList<>(locations.size());
        if (!locations.isEmpty()) {
            // Walking from the end reverses the query order. Collections.sort is stable, so among
            // equal sizes a later query result ends up first.
            for (int i = locations.size() - 1; i >= 0; --i) {
                MPLocation location = locations.get(i);
                // Keep visible locations that are large enough and contain the clicked point.
                if (visibleLocations.contains(location) && location.getGeometry().getArea() > areaThresholdMeters && location.getGeometry().isInside(latLng)) {
                    filteredLocations.add(location);
                }
            }
        }

        // Sort them by size, so the smallest are first.
        if (!filteredLocations.isEmpty()) {
            // The filter already keeps only locations that contain the click, so the inside test
            // ties and size at the click decides. Any geometry that is not a
            // MPMultiPolygonGeometry is cast to MPPolygonGeometry, so any other type throws
            // ClassCastException here.
            Collections.sort(filteredLocations, (a, b) -> {
                MPGeometry locationA = a.getGeometry();
                MPGeometry locationB = b.getGeometry();

                boolean aInside = locationA.isInside(latLng);
                boolean bInside = locationB.isInside(latLng);

                if (aInside != bInside) {
                    return (!aInside ? 1 : -1);
                } else {
                    float areaA = (locationA instanceof MPMultiPolygonGeometry ?
                                    ((MPMultiPolygonGeometry) locationA).getSizeAt(latLng) :
                                    ((MPPolygonGeometry) locationA).getSizeAt(latLng)
                                  );

                    float areaB = (locationB instanceof MPMultiPolygonGeometry ?
                                    ((MPMultiPolygonGeometry) locationB).getSizeAt(latLng) :
                                    ((MPPolygonGeometry) locationB).getSizeAt(latLng)
                                  );

                    if (areaA < areaB) {
                        return -1;
                    } else if (areaA > areaB) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });
        }

        // A listener that returns true consumes the click, and no location is then selected.
        if (mapClickListener != null) {
            if (filteredLocations.isEmpty()) {
                final ArrayList<MPLocation> emptyListForCallback = new ArrayList<>();
                if (mapClickListener.onMapClick(latLng, emptyListForCallback)) {
                    return;
                }
            } else {
                if (mapClickListener.onMapClick(latLng, filteredLocations)) {
                    return;
                }
            }
        }

        if (filteredLocations.isEmpty()) {
            return;
        }

        // Just return the top hit.
        final MPLocation location = filteredLocations.get(0);
        if (location != null) {
            selectionListener.onLocationSelected(location);
        }
    }

}
