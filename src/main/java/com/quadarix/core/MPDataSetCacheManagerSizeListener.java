package com.quadarix.core;

/**
 * Receives the sizes of data set caches as they are worked out.
 */
public interface MPDataSetCacheManagerSizeListener {

    void onGettingSyncSizesWillStart();

    void onDataSetCacheSizeReady(MPDataSetCache dataSetCache);

    void onDataSetCacheItemSizeReady(MPDataSetCacheItem dataSetCacheItem);

    void onGettingSyncSizesDone();
}
