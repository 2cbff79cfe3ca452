package com.quadarix.core;

/**
 * Selection on behalf of MapControl: selecting and deselecting locations, and the floor and venue
 * state the selection works with.
 */
interface MapCallback {

    void deselectLocation();

    VenueBuildingSelector getFloorState();

    OnVenueFoundAtCameraTargetListener getVenueListener();

    boolean isSelectableLocation(MPLocation location);

    void selectLocation(MPLocation location, MPSelectionBehavior selectionBehavior);

    void selectLocationById(String id, MPSelectionBehavior selectionBehavior);
}
