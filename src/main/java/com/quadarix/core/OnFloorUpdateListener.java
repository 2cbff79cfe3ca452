package com.quadarix.core;


/**
 * Told when the floor shown on the map changes.
 */
public interface OnFloorUpdateListener {
    void onFloorUpdate(MPBuilding building, int floorIndex);
}
