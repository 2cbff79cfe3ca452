package com.quadarix.core;

import android.view.View;

import java.util.List;

/**
 * A floor selector control. MapControl feeds it the floors of the current building and listens for
 * the floor the user picks.
 */
public interface MPFloorSelectorInterface {

    /**
     * The view added to the map container, or null when the selector draws itself elsewhere.
     */
    View getView();

    /**
     * Null clears the list.
     */
    void setList(List<MPFloor> floors);

    void setSelectedFloor(MPFloor floor);

    void setSelectedFloorByZIndex(int floorIndex);

    void setUserPositionFloor(int floorIndex);

    void setPositionFloorIndex(int floorIndex);

    void zoomLevelChanged(float newZoomLevel);

    boolean isAutoFloorChangeEnabled();

    void show(boolean show, boolean animated);

    void setOnFloorSelectionChangedListener(OnFloorSelectionChangedListener listener);
}
