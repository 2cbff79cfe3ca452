package com.quadarix.core;


/**
 * Told when the building under the camera target changes; null when there is none.
 */
public interface OnBuildingFoundAtCameraTargetListener {
    void onBuildingFoundAtCameraTargetListener(MPBuilding building);
}
