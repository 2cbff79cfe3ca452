package com.quadarix.core.models;

/**
 * A click on the map at the given coordinate.
 */
public interface IOnMapClickListener {
    void onMapClick(MPLatLng latLng);
}
