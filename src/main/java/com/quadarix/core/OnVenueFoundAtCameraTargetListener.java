package com.quadarix.core;


/**
 * Told when the venue under the camera target changes; null when there is none.
 */
public interface OnVenueFoundAtCameraTargetListener {
    void onVenueFoundAtCameraTargetListener(MPVenue venue);
}
