/*
 * Caches the camera position and projection of one map provider, plus an optional center that is
 * set from outside. The values are snapshots: they are read when the provider is set and again
 * only through the refresh methods, so callers must refresh after the camera moves.
 */
package com.quadarix.core;

import com.quadarix.core.models.MPCameraPosition;
import com.quadarix.core.models.MPIMapProvider;
import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;

final class CameraState {
    private MPIMapProvider mapProvider;

    private MPCameraPosition cameraPosition;
    private MPIProjection projection;
    private MPLatLng center;


    final MPIMapProvider getMapProvider() {
        return mapProvider;
    }

    /**
     * A null map clears the provider but leaves the old snapshots in place.
     */
    final void setMapProvider(MPIMapProvider map) {
        mapProvider = map;
        if(map != null) {
            cameraPosition = mapProvider.getCameraOperator().getCameraPosition();
            projection = mapProvider.getCameraOperator().getProjection();
        }
    }

    final MPCameraPosition getCameraPosition() {
        return cameraPosition;
    }

    final float getZoom() {
        // Falls back to zoom 15 when no position has been read.
        return cameraPosition != null ? cameraPosition.getZoom() : 15.0f;
    }

    final MPIProjection getProjection() {
        return projection;
    }

    /**
     * Returns null, after logging, when the projection throws IllegalStateException.
     */
    final MPLatLngBounds getVisibleBounds() {
        MPLatLngBounds bounds = null;
        try {
            bounds = projection.getVisibleRegion().latLngBounds;
        } catch (IllegalStateException illegalState) {
            MPDebugLog.LogE("g3", "IllegalStateException caught: " + illegalState.getMessage());
        }

        return bounds;
    }

    /**
     * Needs a provider set first, since both refresh methods dereference it.
     */
    final void refreshCameraPosition() {
        cameraPosition = mapProvider.getCameraOperator().getCameraPosition();
    }

    final void refreshProjection() {
        projection = mapProvider.getCameraOperator().getProjection();
    }

    // Optional, might absent
    final MPLatLng getCenter() {
        return center;
    }

    /**
     * Not linked to the camera position; only this setter changes it.
     */
    final void setCenter(MPLatLng center) {
        this.center = center;
    }

}
