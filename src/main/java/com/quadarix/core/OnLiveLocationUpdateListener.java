package com.quadarix.core;


/**
 * Told when a location has received a live-data update.
 */
public interface OnLiveLocationUpdateListener {
    void onLocationReceivedLiveUpdate(MPLocation location);
}
