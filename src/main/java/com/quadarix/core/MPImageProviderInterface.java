/*
 * Defines asynchronous loading of one or many images by URL, answered through listeners, plus
 * cache clearing and shutdown.
 */
package com.quadarix.core;

import java.util.List;

/**
 * Loads images by URL, with caching.
 */
public interface MPImageProviderInterface {

    void loadImageAsync(String url, OnSingleImageLoadedListener listener);

    void loadImagesAsync(List<String> urls, OnMultipleImagesLoadedListener listener);

    void clearCache();

    void terminate();
}
