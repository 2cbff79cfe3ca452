package com.quadarix.core;

import android.graphics.Point;

import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPVisibleRegion;

/**
 * Converts between screen pixels and coordinates for the current camera.
 */
public interface MPIProjection {

    MPLatLng fromScreenLocation(Point point);

    /**
     * Null when the coordinate has no screen position.
     */
    Point toScreenLocation(MPLatLng latLng);

    float getZoom();

    float getNativeZoom();

    float getMaxZoom();

    MPVisibleRegion getVisibleRegion();
}
