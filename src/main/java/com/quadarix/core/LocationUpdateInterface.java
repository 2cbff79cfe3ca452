/*
 * Declares what controllers need from the map owner: its floor and location selection listeners,
 * state clearing, error reporting, and registration of camera and location-update listeners.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;
import com.quadarix.core.models.MPCameraEventListener;

/**
 * MapControl's listeners as its controllers reach them, and error reporting.
 */
interface LocationUpdateInterface {

    OnFloorSelectedListener getFloorListener();

    OnLocationSelectedListener getLocationListener();

    void clearState();

    void onError(MIError error);

    void addCameraListener(MPCameraEventListener cameraListener);

    void setLocationsUpdateListener(OnWillUpdateLocationsOnMap locationsUpdateListener);
}
