package com.quadarix.core;

/**
 * Told how the synchronization of a data set cache goes: 1 started, 2 finished, 3 failed (offline).
 */
public interface MPDataSetCacheSyncListener {
    void onDataSetSyncStatusChanged(MPDataSetCache dataSetCache, int status);
}
