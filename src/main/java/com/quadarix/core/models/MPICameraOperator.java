package com.quadarix.core.models;

import com.quadarix.core.MPIProjection;

/**
 * Moves the map camera. The animate calls report FINISHED to the listener when done.
 */
public interface MPICameraOperator {

    MPCameraPosition getCameraPosition();

    MPIProjection getProjection();

    void moveCamera(MPCameraPosition position);

    void moveCamera(MPLatLngBounds bounds, int padding);

    void animateCamera(MPCameraPosition position, MPCameraEventListener listener);

    void animateCamera(MPCameraPosition position, int durationMs, MPCameraEventListener listener);

    void animateCamera(MPLatLngBounds bounds, int padding);

    void animateCamera(MPLatLngBounds bounds, int durationMs, int padding, MPCameraEventListener listener);
}
