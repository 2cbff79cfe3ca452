package com.quadarix.core;

import android.view.View;

import com.quadarix.core.errors.MIError;
import com.quadarix.core.models.MPCameraEvent;
import com.quadarix.core.models.MPCameraPosition;
import com.quadarix.core.models.MPOnMarkerClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * MapControl's callbacks for its controllers: the locations shown, the map view and camera, and
 * what to do on data updates, camera events and errors.
 */
interface MarkerCallbackInterface {

    void reportError(MIError error);

    List<MPLocation> getLocations();

    ArrayList<MPLocation> getLocationsList();

    MPCameraPosition getCameraPosition();

    View getMapView();

    boolean renderOrDefer();

    void refreshMap();

    void onDataUpdated(boolean hasRenderState);

    MPOnMarkerClickListener getMarkerClickListener(String type);

    void notifyCameraEvent(MPCameraEvent event);

    boolean hasCameraChanged();

    void setVenueListener(OnVenueFoundAtCameraTargetListener listener);
}
