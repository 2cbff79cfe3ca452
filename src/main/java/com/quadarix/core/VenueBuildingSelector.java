package com.quadarix.core;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.List;
import java.util.Map;

/*
 Holds, binds and manages the logic for the MPFloorSelector view and maintains correct state
 */
final class VenueBuildingSelector
{
    //=============================================================================================
    // Members

    private MPFloorSelectorInterface floorSelector;
    /**
     * Map state that mirrors the selected floor index. It may be null, so most writes to it are
     * guarded.
     */
    private final MapState mapState;
    FloorSelectionEvent floorListener;

    // Used to set the disabled state of floor selector. While true, floor selector cannot be shown
    private boolean disabled = false;

    // The currently selected floor
    int selectedFloorIndex = Integer.MAX_VALUE;

    // The currently displayed building
    MPBuilding building = null;

    //=============================================================================================
    // Constructors

    VenueBuildingSelector(
            MapState state
    )
    {
        mapState = state;
        if(state != null)
        {
            // Integer.MAX_VALUE marks "no floor selected", the same value selectedFloorIndex
            // starts with.
            mapState.setFloorIndex(Integer.MAX_VALUE);
        }
    }

    //=============================================================================================
    // Listeners

    private final OnFloorSelectionChangedListener selectionListener = new OnFloorSelectionChangedListener()
    {
        @Override
        public void onFloorSelectionChanged(MPFloor floor)
        {
            // Selections are recorded only while a floor listener is set. With none,
            // selectedFloorIndex and the map state keep their old values.
            if (floorListener != null)
            {
                selectedFloorIndex = floor.getFloorIndex();
                // The index is stored before the listener runs, so the listener already sees the
                // new selectedFloorIndex.
                floorListener.onFloorSelected(floor);

                if (mapState != null)
                    mapState.setFloorIndex(selectedFloorIndex);
            }
        }
    };

    //=============================================================================================
    // Operations

    private void updateSelectedFloor(MPBuilding building)
    {
        // Don't take a floor that isn't from this building
        int index = selectedFloorIndex;
        MPFloor floor = null;

        if (building != null)
        {
            // Fallback order: the same index in the new building, then the building's default
            // floor, then the floor with the nearest index.
            if (building.hasFloorIndex(index)) // Building has a floor on the current index
                floor = building.getFloorByIndex(index);
            else if (building.getDefaultFloorIndex() != Integer.MAX_VALUE) // We have a default floor for this building
                floor = building.getDefaultFloor();
            else // We don't have a default floor for this building
            {
                // Example: current index 3 and floors 0, 2, 5 give diffs 3, 1, 2, so floor 2 wins.
                // The strict < keeps the first of equally near floors in map iteration order.
                int closestZIndexDiff = Integer.MAX_VALUE;

                // Get the floor with the index closest to the current one
                for (Map.Entry<Integer, MPFloor> f : building.linkFloors().entrySet())
                {
                    int zIndexDiff = Math.abs(f.getKey() - index);

                    if (zIndexDiff < closestZIndexDiff)
                    {
                        closestZIndexDiff = zIndexDiff;
                        floor = f.getValue();
                    }
                }
            }
        }

        // A null building, or one with no floors, leaves the index, selector and map state
        // unchanged.
        if (floor != null) // We have a floor to update our state
        {
            selectedFloorIndex = floor.getFloorIndex();

            if (floorSelector != null)
                floorSelector.setSelectedFloor(floor);

            if (mapState != null)
                mapState.setFloorIndex(selectedFloorIndex);
        }
    }

    // Public interface
    //=============================================================================================
    final void attach(MPFloorSelectorInterface floorSelectorInterface, ViewGroup container)
    {
        floorSelector = floorSelectorInterface;

        if(floorSelector != null)
        {
            // Host the floor selector UI
            if(container != null)
            {
                View view = floorSelector.getView();
                if(view != null)
                    container.addView(view);
            }
            // This seeding runs before selectionListener is registered.
            if (mapState != null)
                floorSelector.setSelectedFloorByZIndex(mapState.getFloorIndex());
            floorSelector.setOnFloorSelectionChangedListener(selectionListener);

            // The list is set before the selection, so the selected floor comes from the floors
            // just shown.
            updateFloorList(building);
            updateSelectedFloor(building);
        }
    }

    final MPFloorSelectorInterface getFloorSelector() {
        return floorSelector;
    }

    final void detach()
    {
        if (floorSelector != null) // We must have something to remove
        {
            floorSelector.setOnFloorSelectionChangedListener(null); // remove any listener

            final View view = floorSelector.getView();
            if (view != null) // if the view is attached to a parent, remove it from there
            {
                ViewParent p = view.getParent();
                if (p instanceof ViewGroup)
                {
                    ViewGroup vgp = (ViewGroup) p;
                    vgp.removeView(view);
                }
            }
            floorSelector = null; // cleanup reference
            // After detach, selections are neither forwarded nor recorded until setFloorListener
            // is called again.
            setFloorListener(null); // cleanup implicit reference
        }
    }

    final void setUserFloor(int floor)
    {
        if (floorSelector != null) // update interface if we have one
        {
            floorSelector.setUserPositionFloor(floor);
        }
    }

    final void updateFloorList(MPBuilding building)
    {
        if (floorSelector == null) // no floor selector exists so there is nothing to update
        {
            return;
        }

        if(building == null || building.getFloors().isEmpty())
        {
            floorSelector.setList(null); // no valid building to show floors for
        } else // we have more than zero floors to set
        {
            List<MPFloor> floors = building.getFloors();
            floorSelector.setList(floors);
        }
        // Visible only when not disabled and both a selector and a building are present.
        floorSelector.show(canShow(), true); // sets the visibility of the floor selector
    }

    final void setFloorListener( FloorSelectionEvent listener)
    {
        if(listener == null)
        {
            floorListener = null;
        } else
        {
            floorListener = listener;
        }
    }

    final void setBuilding(MPBuilding building)
    {
        // A null building counts as "", so a change between null and a building always refreshes.
        // Ids are compared ignoring case, so ids that differ only in case keep the current list
        // and floor.
        String oldId = (this.building != null) ? this.building.getId() : "";
        String newId = (building != null) ? building.getId() : "";

        // The reference is replaced even when the id matches, so canShow and a later attach use
        // the newest object.
        this.building = building; // Always overwrite the reference

        if (!newId.equalsIgnoreCase(oldId))
        {
            updateFloorList(building);
            updateSelectedFloor(building);
        }
    }

    final void onZoomLevelChanged(float f)
    {
        if(canShow())
        {
            floorSelector.zoomLevelChanged(f);
        }
    }

    final void setSelectedFloorIndex(int index) {
        // The index is stored and pushed to the map state even while the selector cannot show.
        selectedFloorIndex = index;
        if (canShow()) {
            floorSelector.isAutoFloorChangeEnabled();
            floorSelector.setSelectedFloorByZIndex(index);
        }
        if (mapState != null)
            mapState.setFloorIndex(selectedFloorIndex);
    }

    private boolean canShow() {
        return !disabled && floorSelector != null && building != null;
    }

    // Used to set the disabled state of floor selector. While true, floor selector cannot be shown
    final void setDisabled(boolean b) { disabled = b; if (canShow()) floorSelector.show(true, true); else if (floorSelector != null) floorSelector.show(false, false); }

    // Used to get the disabled state of floor selector
    final boolean isDisabled() { return disabled; }
}
