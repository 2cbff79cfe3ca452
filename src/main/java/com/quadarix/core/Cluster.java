/*
 * Groups two or more nearby map locations into one marker. Cluster keeps its members, their
 * average position and a key built from their display orders, and produces a single MPLocation and
 * view model that represent the whole group. Every change to the members goes through
 * setLocations, which recomputes center and key, discards the cached cluster location and sets
 * needsRefresh on each member; ClusterManager reads that flag to skip locations already claimed.
 */
package com.quadarix.core;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

final class Cluster {

    private final ArrayList<MPLocation> locations;
    private final MPClusterIconAdapter iconAdapter;

    private MPLatLng center;
    private String key;
    private MPLocation clusterLocation;

    Cluster(List<MPLocation> locations, MPClusterIconAdapter iconAdapter) {
        // A cluster must be built from at least two non-null locations; this is checked only when
        // assertions are enabled.
        assert (locations.size() > 1 && !locations.contains(null));

        this.locations = new ArrayList<>();
        this.iconAdapter = iconAdapter;
        setLocations(locations);
    }

    /**
     * Removing before adding lets a location that is already a member be passed again without
     * being listed twice; members not in the argument stay.
     */
    final void setLocations(List<MPLocation> locations) {
        this.locations.removeAll(locations);
        this.locations.addAll(locations);

        MPLatLng avg = null;
        if (this.locations.size() != 0) {
            if (this.locations.size() == 0) {
                avg = new MPLatLng(0D, 0D);
            } else {
                // The center is the plain mean, e.g. members at (10, 20) and (12, 24) give (11,
                // 22).
                double latSum = 0;
                double lngSum = 0;
                for (MPLocation loc : this.locations) {
                    latSum += loc.getPosition().getLat();
                    lngSum += loc.getPosition().getLng();
                }
                avg = new MPLatLng(latSum / this.locations.size(), lngSum / this.locations.size());
            }
        }
        this.center = avg;
        // computeKey also sorts the member list in place by display order, and getLocations then
        // returns it in that order.
        this.key = computeKey();
        // Cleared so that getClusterLocation rebuilds it from the new key and center.
        this.clusterLocation = null;

        for (MPLocation location : this.locations) {
            // Flags every member, including ones that were already present before this call.
            location.needsRefresh = true;
        }
    }

    final MPLatLngBounds getBounds() {
        MPLatLngBounds.Builder builder = new MPLatLngBounds.Builder();
        for (MPLocation location : locations) {
            builder.include(location.getPoint().getLatLng());
        }
        return builder.build();
    }

    final String getKey() {
        return key;
    }

    final MPLatLng getCenter() {
        return center;
    }

    /**
     * Returns the live list, so a caller that changes it changes the cluster without recomputing
     * center or key.
     */
    final List<MPLocation> getLocations() {
        return locations;
    }

    /**
     * Built lazily and reused until setLocations runs again. Its id is the cluster key and its
     * floor comes from the first member. selected = true is what ClusterManager uses to tell a
     * cluster's location from an ordinary one.
     */
    final MPLocation getClusterLocation() {
        if (clusterLocation == null) {
            clusterLocation = new MPLocation.Builder(key)
                    .setFloorIndex(10)
                    .setPosition(new MPPoint(center.getLat(), center.getLng(), locations.get(0) != null ? locations.get(0).getFloorIndex() : 0.0))
                    .build();
            // Gives the cluster location a random display order, taken from the hash of a random
            // UUID.
            clusterLocation.setDisplayOrder(UUID.randomUUID().hashCode());
            clusterLocation.selected = true;
            clusterLocation.getProperties().locationType = "cluster";
            clusterLocation.getProperties().type = locations.get(0) != null ? locations.get(0).getType() : "clusterWithNoType";
        }
        return clusterLocation;
    }

    final void merge(@Nullable Cluster otherCluster) {
        if (otherCluster != null) {
            setLocations(otherCluster.locations);
        }
    }

    final @Nullable MPViewModel createViewModel(MPIProjection projection, MPDisplayRule rule) {
        if (locations.size() > 0) {
            float zoom = projection.getZoom();
            // The fractional part of the zoom difference is dropped, e.g. zoom 18.7 over native
            // zoom 17 gives a delta of 1.
            int zoomLevelDelta = (int)(projection.getZoom() - projection.getNativeZoom());
            if (rule.isVisibleAtZoom(zoom, zoomLevelDelta)) {
                // Create a dummy location that represents the cluster
                clusterLocation = getClusterLocation();
                MPClusterViewModel viewModel;
                // With an icon adapter, the view model gets the adapter's image for the members;
                // otherwise it gets the member count.
                if (iconAdapter != null) {
                    Bitmap iconImage = iconAdapter.getImage(locations);
                    viewModel = new MPClusterViewModel(clusterLocation, rule, zoom, zoomLevelDelta, iconImage);
                }
                else {
                    viewModel = new MPClusterViewModel(clusterLocation, rule, zoom, zoomLevelDelta, locations.size());
                }
                return viewModel;
            }
        }

        return null;
    }

    private String computeKey() {
        // Sorting first makes the key independent of insertion order, e.g. display orders 7 and 3
        // give "r1-37" either way.
        Collections.sort(locations, (o1, o2) -> Integer.compare(o1.getDisplayOrder(), o2.getDisplayOrder()));

        StringBuilder sb = new StringBuilder();
        String clusterCacheKeyVersion = "r1";
        sb.append(clusterCacheKeyVersion).append('-');
        for (MPLocation loc : locations) {
            sb.append(loc.getDisplayOrder());
        }
        return sb.toString();
    }

}
