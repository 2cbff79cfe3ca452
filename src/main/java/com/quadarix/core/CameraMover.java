/*
 * Static helpers that point a map provider's camera at a point or fit it to bounds, either
 * animated or at once. A null map, start position, target or bounds makes them return without
 * doing anything.
 */
package com.quadarix.core;

import com.quadarix.core.models.MPCameraEvent;
import com.quadarix.core.models.MPCameraEventListener;
import com.quadarix.core.models.MPCameraPosition;
import com.quadarix.core.models.MPIMapProvider;
import com.quadarix.core.models.MPLatLngBounds;

final class CameraMover{
    static void moveCameraToPoint(MPIMapProvider map, MPCameraPosition oldPover, MPPoint point, boolean animate, float destinationZoom, int durationMs, MPCameraEventListener listener)
    {
        if (map == null || oldPover == null || point == null) {
            return;
        }

        // Only the target changes, plus zoom when destinationZoom is positive; zero or negative
        // keeps the old zoom, and tilt and bearing are always kept.
        MPCameraPosition pov = new MPCameraPosition.Builder().setTarget(point.getLatLng()).setZoom(destinationZoom > 0 ? destinationZoom : oldPover.getZoom()).setTilt(oldPover.getTilt()).setBearing(oldPover.getBearing()).build();

        if (animate)
        {
            // A duration of zero picks the overload that takes no duration.
            if(durationMs == 0){
                map.getCameraOperator().animateCamera(pov, listener);
            }else {
                map.getCameraOperator().animateCamera(pov, durationMs, listener);
            }
        } else {
            // An instant move reports FINISHED to the listener right away, so callers get the same
            // completion signal as with an animation.
            map.getCameraOperator().moveCamera(pov);
            if (listener != null) {
                listener.onCameraEvent(MPCameraEvent.FINISHED);
            }
        }
    }

    static void fitCameraToBounds(MPIMapProvider mapControl, MPLatLngBounds bounds, boolean animate) {

        if(mapControl == null){
            return;
        }

        if(bounds == null){
            return;
        }

        // Padding of 0 is passed around the bounds in both branches.
        if(animate){
            mapControl.getCameraOperator().animateCamera(bounds, 0);
        }else{
            mapControl.getCameraOperator().moveCamera(bounds, 0);
        }
    }
}
