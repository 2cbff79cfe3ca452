package com.quadarix.livedata;

/**
 * Receives the active live data of the solution; null when it could not be fetched.
 */
public interface OnActiveLiveDataResultListener {
    void onDataReceived(ActiveLiveDataModel data);
}
