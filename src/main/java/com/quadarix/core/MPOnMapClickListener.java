package com.quadarix.core;

import com.quadarix.core.models.MPLatLng;

import java.util.List;

/**
 * A click on the map, with the locations at the clicked point.
 */
public interface MPOnMapClickListener {
    /**
     * @return true when the click is consumed.
     */
    boolean onMapClick(MPLatLng latLng, List<MPLocation> locations);
}
