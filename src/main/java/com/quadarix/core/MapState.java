/*
 * Holds the map's current view state: selected location, venue, building and floor, cached layers,
 * the location list, camera state and the last position result. setVenue and setBuilding compare
 * ids to fire the found-at-camera-target listeners only on change and pick a default floor while
 * none is set. Position updates pass through updatePosition, which waits for an app context and a
 * map provider and then forwards the result on the main thread to the floor selector and the map
 * loader.
 */
package com.quadarix.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class MapState {

    // Cached layers by key
    private final HashMap<String, Cluster> layersById = new HashMap<>();

    // Reference to current location if the user has selected one.
    private MPLocation currentLocation;

    // Reference to current venue if camera center is in a venue.
    private MPVenue currentVenue;

    // Reference to current building if camera center is in a building.
    private MPBuilding currentBuilding;


    /**
     * Integer.MAX_VALUE means no floor has been chosen; setVenue and setBuilding then select their
     * default floor.
     */
    private int currentFloorIndex = Integer.MAX_VALUE;

    // The locations currently held
    private final ArrayList<MPLocation> locations;

    // The venue observer, told about each new venue
    private TileOverlayController venueObserver;

    // True if the floor selection is locked
    private boolean selectionLocked;

    // The map control this state belongs to
    private final MapControl mapControl;

    /**
     * Its map provider must be set before updatePosition forwards anything.
     */
    private CameraState cameraState;

    // The last position result passed in
    private MPPositionResultInterface lastPositionResult;

    /**
     * Set only by markDirty; nothing in this class clears it.
     */
    private boolean dirty;

    /**
     * Set only by markPendingUpdate; nothing in this class clears it.
     */
    private boolean pendingUpdate;

    /**
     * Floor index held before the latest setFloorIndex call, or Integer.MAX_VALUE at first.
     */
    private int previousFloorIndex;

    MapState(MapControl mapControl) {
        this.mapControl = mapControl;
        locations = new ArrayList<>();
        previousFloorIndex = Integer.MAX_VALUE;
        currentFloorIndex = previousFloorIndex;

        cameraState = new CameraState();
    }

    final void clearLayers() {
        layersById.clear();
    }

    final MPBuilding getBuilding() {
        return currentBuilding;
    }

    final int getFloorIndex() {
        return currentFloorIndex;
    }

    final MPVenue getVenue() {
        return currentVenue;
    }

    final List<MPLocation> getLocations() {
        return locations;
    }

    final boolean isSelectionLocked() {
        return pendingUpdate;
    }

    final CameraState getCameraState() {
        return cameraState;
    }

    final int getPreviousFloorIndex() {return previousFloorIndex;}

    final MPLocation getLocation() {
        return currentLocation;
    }

    final boolean isFloorSelectionLocked() {
        return selectionLocked;
    }

    final TileOverlayController getVenueObserver() {
        return venueObserver;
    }

    final void markDirty() {
        this.dirty = true;
    }

    final void markPendingUpdate() {
        this.pendingUpdate = true;
    }

    /**
     * A layer with the same key replaces the cached one.
     */
    final void addLayer(Cluster layer) {
        layersById.put(layer.getKey(), layer);
    }

    /**
     * Stored even when updatePosition returns early because the map is not ready.
     */
    final void setPositionResult(MPPositionResultInterface positionResult) {
        this.lastPositionResult = positionResult;
        updatePosition(positionResult);
    }

    final Cluster getLayer(String key) {
        return layersById.get(key);
    }

    final void setVenueObserver(TileOverlayController venueObserver) {
        this.venueObserver = venueObserver;
    }

    /**
     * Example: going from floor 1 to floor 3 leaves previousFloorIndex at 1 and currentFloorIndex
     * at 3.
     */
    final void setFloorIndex(int floorIndex) {
        previousFloorIndex = currentFloorIndex;
        currentFloorIndex = floorIndex;
    }

    /**
     * The new location starts with its info window flag cleared; when clearing the selection, the
     * old location's flag is reset before the reference is dropped.
     */
    final void setLocation(MPLocation location) {
        if (location != null) {

            currentLocation = location;
            currentLocation.setInfoWindowShown(false);
        } else {

            // Make sure we don't display info windows outside of a selection.
            if (currentLocation != null) {

                currentLocation.setInfoWindowShown(false);
            }

            currentLocation = null;
        }
    }

    final boolean isDirty() {
        return dirty;
    }

    /**
     * Ids default to "", so changing from or to null also counts as a change, and the listener
     * then receives null. The default floor is selected before currentVenue is replaced, and the
     * observer is told only about non-null venues.
     */
    final void setVenue(MPVenue venue) {
        String newId = "";
        String oldId = "";

        if (venue != null) {
            newId = venue.getId();
        }
        if (currentVenue != null) {
            oldId = currentVenue.getId();
        }

        if (currentFloorIndex == Integer.MAX_VALUE && venue != null) {
            mapControl.selectFloor(venue.getDefaultFloor());
        }

        TileOverlayController observer = venueObserver;
        if (observer != null && venue != null) {
            observer.setVenue(venue);
        }

        currentVenue = venue;
        if (!newId.equals(oldId)) {
            OnVenueFoundAtCameraTargetListener listener = mapControl.getEventDispatcher().getVenueFoundListener();
            if (listener != null) {
                listener.onVenueFoundAtCameraTargetListener(venue);
            }
        }
    }

    /**
     * Same id comparison as setVenue: the listener fires only when the building id changes,
     * receiving null when the building is cleared.
     */
    final void setBuilding(MPBuilding building) {
        String newId = "";
        String oldId = "";

        if (building != null) {
            newId = building.getId();
        }
        if (currentBuilding != null) {
            oldId = currentBuilding.getId();
        }

        if (building != null && currentFloorIndex == Integer.MAX_VALUE) {
            mapControl.selectFloor(building.getDefaultFloorIndex());
        }

        currentBuilding = building;
        if (!newId.equals(oldId)) {
            OnBuildingFoundAtCameraTargetListener listener = mapControl.getEventDispatcher().getBuildingFoundListener();
            if (listener != null) {
                listener.onBuildingFoundAtCameraTargetListener(building);
            }
        }
    }

    /**
     * Refreshes the position so the map loader applies the new lock state.
     */
    final void setSelectionLocked(boolean selectionLocked) {
        this.selectionLocked = selectionLocked;
        mapControl.getMapLoader().refreshPosition();
    }

    final void updatePosition(final MPPositionResultInterface mppri) {
        if (mapControl.getAppContext() == null) {
            return;
        }

        if (cameraState.getMapProvider() == null) {
            // We are not ready for updates yet.
            return;
        }

        // Runs later on the main thread; when the result is null or has no floor, the floor
        // selector is given 0.
        MainThread.postMainLooper(
            () -> {

                boolean hasFloor = false;
                int floorIndex = Integer.MAX_VALUE;

                if (mppri != null) {
                    hasFloor = mppri.hasFloor();
                    if (hasFloor) {
                        floorIndex = mppri.getFloorIndex();
                    }
                }

                mapControl.getSelectionController().getVenueBuildingSelector().getFloorSelector().setPositionFloorIndex(hasFloor ? floorIndex : 0);
                mapControl.getMapLoader().updatePosition(mppri);
            }
        );
    }

    /**
     * Copies into the list this class owns; getLocations returns that same list, so callers see
     * later changes.
     */
    final void setLocations(List<MPLocation> locations) {
        this.locations.clear();
        this.locations.addAll(locations);
    }

}
