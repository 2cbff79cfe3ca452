package com.quadarix.core;


/**
 * Told when a location source (by its source id) changes status.
 */
public interface MPLocationSourceOnStatusChangedListener {
    void onStatusChanged(MPLocationSourceStatus status, int sourceId);
}
