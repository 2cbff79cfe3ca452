/*
 * Callback that VenueBuildingSelector notifies with each newly selected floor.
 */
package com.quadarix.core;

interface FloorSelectionEvent
{
    void onFloorSelected(MPFloor floor);
}
