/*
 * Merges overlapping location markers on screen into Cluster objects and returns view models for
 * the resulting clusters. cluster() runs up to ten rounds. Each round projects every
 * still-clusterable location to screen pixels, puts the icon rectangles of those visible at the
 * current zoom into an R-tree, and lets clusterOnce search it for overlapping neighbours of the
 * same type. New clusters enter the next round through their own cluster location, so they can
 * grow or absorb neighbours, while their members leave the clusterable list. The needsRefresh flag
 * on each location carries state between the two methods, and the final clusters are also written
 * to the store's layers.
 */
package com.quadarix.core;

import android.graphics.Bitmap;
import android.graphics.Point;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.github.davidmoten.rtree.Entry;
import com.github.davidmoten.rtree.RTree;
import com.github.davidmoten.rtree.geometry.Geometries;
import com.github.davidmoten.rtree.geometry.Geometry;
import com.github.davidmoten.rtree.geometry.Rectangle;
import com.github.davidmoten.rtree.internal.EntryDefault;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ClusterManager {
    /**
     * Maps each cluster's own location (selected = true) to its Cluster; rebuilt from scratch on
     * every cluster() call.
     */
    private final HashMap<MPLocation, Cluster> clusterMap = new HashMap<>();
    /**
     * Locations still eligible for clustering: plain locations not yet in a cluster, plus the
     * locations of the clusters formed so far.
     */
    private final ArrayList clusterableLocations = new ArrayList<>();
    
    private final MPClusterIconAdapter iconAdapter;
    private final MPIProjection projection;
    private final MapState store;
    
    ClusterManager(MapState store, MPClusterIconAdapter iconAdapter, MPIProjection projection) {
        this.store = store;
        this.iconAdapter = iconAdapter;
        this.projection = projection;
    }
    
    final List<MPViewModel> cluster(List<MPLocation> locations) {

        // Reset
        clusterMap.clear();
        clusterableLocations.clear();

        // Initialize to all locations
        clusterableLocations.addAll(locations);

        // Rounds repeat while the previous one formed at least one new cluster, capped at 10 so
        // the call always ends.
        int maxIterations = 10;
        int res = Integer.MAX_VALUE;
        int it = 0;
        while (res > 0 & it < maxIterations) {
            HashMap<MPLocation, Point> points = new HashMap<>();
            for (MPLocation loc : (ArrayList<MPLocation>) clusterableLocations) {
                Point pt = projection.toScreenLocation(loc.getPoint().getLatLng());
                // Locations with no screen position stay out of the R-tree, and clusterOnce skips
                // them.
                if (pt == null) {
                    continue;
                }
                points.put(loc, pt);
            }
            
            ArrayList<Entry<MPLocation, Geometry>> entryList = new ArrayList<>();
            for (Map.Entry<MPLocation, Point> entry : points.entrySet()) {

                MPLocation location = entry.getKey();
                Point point = entry.getValue();

                MPDisplayRule rule = QuadaRix.getDisplayRule(location);
                if (rule == null || !rule.isVisibleAtZoom(projection.getZoom(), (int) (projection.getZoom() - projection.getNativeZoom())))
                    continue;

                // Cleared for every location that enters the R-tree; Cluster.setLocations sets it
                // again when the location joins a cluster this round, and clusterOnce uses that to
                // skip it.
                location.needsRefresh = false;

                Bitmap customIconImage = null;
                // A cluster's location is sized by its cluster icon and placed at the cluster's
                // current center, not at its own marker icon and point.
                if (location.selected && clusterMap.containsKey(location)) {
                    Cluster cluster = clusterMap.get(location);

                    MPViewModel clusterVm = cluster.createViewModel(projection, rule);
                    if (clusterVm != null) {
                        customIconImage = clusterVm.getImage();
                        // Update point to accomodate changes to the cluster
                        point = projection.toScreenLocation(cluster.getCenter());
                        if (point == null)
                            continue;
                    }
                }

                if (customIconImage == null) {
                    customIconImage = location.buildMarkerIcon().first;
                }

                Rectangle rect = getIconRectangle(customIconImage, point);
                entryList.add(new EntryDefault(location, rect));
            }
            // Building the R-tree again each round makes it reflect the positions and icons left
            // by the previous round's merges.
            RTree<MPLocation, Geometry> rTree = RTree.create(entryList);

            res = clusterOnce(rTree, points);
            it++;
        }

        // Prepare list of viewmodels
        ArrayList<MPViewModel> displayables = new ArrayList<>(clusterMap.size());
        for (Map.Entry<MPLocation, Cluster> entry : clusterMap.entrySet()) {
            Cluster cluster = entry.getValue();
            if (cluster != null) {
                // Each cluster uses the display rule targeted by its first member; after the sort
                // in computeKey, that is the member with the lowest display order.
                MPDisplayRule r = QuadaRix.getInstance()
                        .getDisplayRuleRef()
                        .get().getLocationRuleTarget((MPLocation) ((ArrayList)cluster.getLocations()).get(0));

                MPViewModel clusterViewModel = entry.getValue().createViewModel(projection, r);
                if (clusterViewModel != null)
                    displayables.add(clusterViewModel);
            }
        }
        
        // Replaces the store's layers with exactly this call's clusters, so the next cluster()
        // call can still find them through store.getLayer after clusterMap is cleared.
        store.clearLayers();
        for (Map.Entry<MPLocation, Cluster> entry : clusterMap.entrySet()) {
            Cluster v = entry.getValue();
            store.addLayer(v);
        }
        
        return displayables;
    }

    /**
     * Returns the number of clusters created in this round. Merges into existing clusters are not
     * counted, so a round with only merges ends the loop in cluster().
     */
    private int clusterOnce(RTree<MPLocation, Geometry> rTree, HashMap<MPLocation, Point> points) {
        ArrayList<Cluster> clustersFormedThisIteration = new ArrayList<>();
        ArrayList<MPLocation> locationsToRemove = new ArrayList<>();

        for (MPLocation location : (ArrayList<MPLocation>) clusterableLocations) {
            // Skips locations already claimed by a cluster this round and those without a screen
            // point.
            if (location.needsRefresh || !points.containsKey(location)) {
                continue;
            }

            // Uses the first value from buildMarkerIcon as the icon; without an icon there is no
            // rectangle to search with.
            Bitmap customIconImage = location.buildMarkerIcon().first;
            if (customIconImage == null) {
                continue;
            }

            Rectangle searchRectangle = getIconRectangle(customIconImage, points.get(location));

            ArrayList<MPLocation> locationsInRegion = new ArrayList<>();
            // The results include the location itself; canCluster rejects it because its display
            // order equals its own.
            rTree.search(searchRectangle).forEach(entry -> locationsInRegion.add(entry.value()));

            ArrayList<MPLocation> canCluster = new ArrayList<>();
            
            // Can cluster this?
            for (MPLocation otherLocation : locationsInRegion) {
                MPDisplayRule rule = QuadaRix.getDisplayRule(location);
                if (rule == null || !rule.isVisibleAtZoom(projection.getZoom(), (int) (projection.getZoom() - projection.getNativeZoom())))
                    continue;

                // If otherLocation stands for a cluster, check the cluster members instead.
                if (otherLocation.selected) {
                    Cluster clusterToAddTo = clusterMap.get(otherLocation);
                    if (clusterToAddTo != null) {
                        for (MPLocation clusterMember : (ArrayList<MPLocation>) clusterToAddTo.getLocations()) {
                            if (canCluster(location, clusterMember)) {
                                canCluster.add(clusterMember);
                            }
                        }
                    }
                } else {
                    if (canCluster(location, otherLocation)) {
                        canCluster.add(otherLocation);
                    }
                }
            }

            if (canCluster.size() > 0) {
                // A cluster's location that overlaps neighbours takes them into its existing
                // cluster instead of forming a new one.
                if (location.selected) {
                    Cluster clusterToMergeOrAddTo = clusterMap.get(location);
                    if (clusterToMergeOrAddTo != null) {
                        for (MPLocation l : canCluster) {
                            // Merge cluster
                            if (l.selected && clusterMap.containsKey(l)) {
                                clusterToMergeOrAddTo.merge(clusterMap.get(l));
                                // The absorbed cluster's entry is dropped, so only the merged
                                // cluster yields a view model.
                                clusterMap.remove(l);
                            }
                            // Merge a cluster kept in the store
                            else if (l.selected && store.getLayer(l.getLocationId()) != null) {
                                // store.getLayer looks up, by location id, a cluster kept from the
                                // previous cluster() call.
                                clusterToMergeOrAddTo.merge(store.getLayer(l.getLocationId()));
                            }
                            else if (!l.selected) {
                                // This list will be removed from clusterableLocations later on
                                locationsToRemove.add(l);
                                // Adds one location at a time; each setLocations call recomputes
                                // center and key.
                                clusterToMergeOrAddTo.setLocations(Collections.singletonList(l));
                            }
                        }
                    }
                } 
                else {
                    ArrayList<MPLocation> clusterLocations = new ArrayList<>();
                    clusterLocations.add(location);
                    for (MPLocation l : canCluster) {
                        // Locations already claimed by a cluster formed earlier in this round are
                        // left out, so no location joins two new clusters in one round.
                        if (!l.needsRefresh) {
                            clusterLocations.add(l);
                        }
                    }

                    // Every neighbour may already be claimed, leaving only the location itself,
                    // which cannot form a cluster.
                    if (clusterLocations.size() < 2) {
                        continue;
                    }

                    // Create new cluster
                    Cluster clusterToAddTo = new Cluster(clusterLocations, iconAdapter);
                    locationsToRemove.addAll(clusterLocations);
                    clustersFormedThisIteration.add(clusterToAddTo);
                }
            }
        }

        // Clusters are registered only after the scan, so their locations are not in the current
        // R-tree and first take part in the next round.
        for (Cluster cluster : clustersFormedThisIteration) {
            MPLocation c = cluster.getClusterLocation();
            clusterableLocations.add(c);
            clusterMap.put(c, cluster);
        }

        // Remove clustered locations from the clusterable locations list
        clusterableLocations.removeAll(locationsToRemove);

        return clustersFormedThisIteration.size();
    }

    private Rectangle getIconRectangle(@NonNull Bitmap customIconImage, @NonNull Point point) {
        // For example, a 31x40 icon at (100, 200) gives the rectangle (85, 180)-(115, 220);
        // integer halving drops the odd pixel.
        int w = customIconImage.getWidth();
        int h = customIconImage.getHeight();
        return Geometries.rectangle(
                point.x - (w / 2),
                point.y - (h / 2),
                point.x + (w / 2),
                point.y + (h / 2));
    }
    
    /**
     * A null b, such as a missing cluster member, never qualifies. Equal display orders also fail,
     * which covers a location compared with itself.
     */
    private boolean canCluster(@NonNull MPLocation a, @Nullable MPLocation b) {
        if (b == null
                || a.getType() == null
                || b.getType() == null
                || !a.getType().equalsIgnoreCase(b.getType())
                || a.getDisplayOrder() == b.getDisplayOrder()
                || a.getBaseType() == MPLocationBaseType.VENUE
                || a.getBaseType() == MPLocationBaseType.BUILDING
                || a.getBaseType() == MPLocationBaseType.FLOOR
                || b.getBaseType() == MPLocationBaseType.VENUE
                || b.getBaseType() == MPLocationBaseType.BUILDING
                || b.getBaseType() == MPLocationBaseType.FLOOR
                || a.getFloorIndex() != b.getFloorIndex()) {
            return false;
        }
        
        return true;
    }
}
