package com.quadarix.core;

/**
 * Told when a data set cache is added (status 0) or removed (status 1).
 */
public interface MPDataSetCacheListener {
    void onDataSetStatusChanged(MPDataSetCache dataSetCache, int status);
}
