/*
 * Loads bitmaps for lists of URLs, serving items that already hold a bitmap from an in-memory
 * cache and fetching the rest through one loader per URL on a lazily created thread pool. Each
 * batch reports once to its listener with a map from URL to result item, and that map is then
 * merged into the cache. terminate clears the cache and shuts the pool down, and the next load
 * request builds a new pool.
 */
package com.quadarix.core;

import android.graphics.Bitmap;

import com.quadarix.core.errors.MIError;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The MPImageProvider implementation.
 */
public class MPImageProvider implements MPImageProviderInterface {

    private ThreadPoolExecutor executor;
    /**
     * True until a pool is created and again after terminate; a task that starts while it is true
     * returns without loading or calling its listener.
     */
    private boolean idle = true;
    /**
     * Keyed by URL and holds failures as well as successes; a cached item without a bitmap is
     * fetched again on the next request.
     */
    private final HashMap<String, MPImageBatchItem> batchCache = new HashMap<>();

    MPImageProvider() {
    }

    @Override
    public void clearCache() {
        this.batchCache.clear();
    }

    @Override
    public void loadImageAsync(String url, final OnSingleImageLoadedListener listener) {

        // URLs made only of whitespace are rejected too, with error 4000 reported on the caller's
        // thread.
        if (url == null || url.isEmpty() || url.trim().length() == 0) {
            listener.onResult(null, new MIError(4000, "loadImageAsync - Empty or null imageUrl"));
            return;
        }

        List<String> imageUrlList = Collections.singletonList(url);
        // The single result is read from the batch map under the same URL; a null map or an item
        // without a bitmap gives a null bitmap with the batch error.
        loadImagesAsync(imageUrlList, (imagesMap, miError) -> {
            Bitmap result = null;
            if (imagesMap != null) {
                final MPImageBatchItem resultItem = imagesMap.get(url);
                if (resultItem.getBitmap() != null) {
                    result = resultItem.getBitmap();
                    listener.onResult(result, miError);
                    return;
                }
            }
            listener.onResult(result, miError);
        });
    }

    @Override
    public void loadImagesAsync(List<String> imageUrlList, OnMultipleImagesLoadedListener listener) {

        // imageUrlList must not be null.
        if (imageUrlList.isEmpty()) {
            listener.onResult(null, new MIError(4000, "loadImagesAsync - Empty imageUrlList"));
            return;
        }

        // outputMap
        final HashMap<String, MPImageBatchItem> resultMap = new HashMap<>();
        // cacheLoaderMap
        final HashMap<String, AbstractCacheLoader<Bitmap>> asyncLoadMap = new HashMap<>();

        // Distingush imageUrls that need to be loaded (not cached or in error state) from the ones that can be loaded synchronously
        MPDebugLog.LogI("MPImageProvider", "Expect " + imageUrlList.size() + " images/errors from DataLoader<Bitmap>");
        for (String imageUrl : imageUrlList) {
            if (batchCache.containsKey(imageUrl)) {
                if (this.batchCache.get(imageUrl).getBitmap() != null) {
                    resultMap.put(imageUrl, this.batchCache.get(imageUrl));
                } else {
                    asyncLoadMap.put(imageUrl, new CachedBitmapLoader(new WeakReference<>(QuadaRix.getAppContext()), imageUrl, QuadaRix.getAPIKey()));
                }
            } else {
                asyncLoadMap.put(imageUrl, new CachedBitmapLoader(new WeakReference<>(QuadaRix.getAppContext()), imageUrl, QuadaRix.getAPIKey()));
            }
        }

        // Start the loading of urls
        final int asyncLoadSize = asyncLoadMap.size();
        // Both maps are keyed by URL, so duplicates collapse: for [a, a, b] the expected size is
        // 2.
        final int expectedResultSize = asyncLoadSize + resultMap.size();

        Runnable slave = () -> {
            if (idle) return;

            // Starts at the number of cache hits. With three URLs, one cached and two fetched, it
            // starts at 1, and the listener fires when the second fetch lifts it to 3.
            AtomicInteger completionCount = new AtomicInteger(resultMap.size());
            for (final Map.Entry<String, AbstractCacheLoader<Bitmap>> entry : asyncLoadMap.entrySet()) {
                entry.getValue().startLoading((loadedBMP, loadError) -> {

                    if (loadError != null) {
                        MPDebugLog.LogE("MPImageProvider", "Got error from DataLoader<Bitmap>");
                    } else {
                        if (loadedBMP != null) {
                            MPDebugLog.LogI("MPImageProvider", "Got image from DataLoader<Bitmap>");
                        }
                    }

                    MPImageBatchItem result = null;
                    if (loadedBMP != null && loadError == null) {
                        result = new MPImageBatchItem(loadedBMP, 200);
                    } else {
                        // A missing bitmap without an error is recorded with code 20, and a
                        // success with 200.
                        int errCode = loadError != null ? loadError.code : 20;
                        result = new MPImageBatchItem(loadedBMP, errCode);
                    }
                    resultMap.put(entry.getKey(), result);

                    if (completionCount.incrementAndGet() >= expectedResultSize) {

                        listener.onResult(resultMap, null);

                        // Runs after the listener and stores failed items too, so the next request
                        // fetches them again.
                        batchCache.putAll(resultMap);
                    }
                });
            }

            // When every URL was a cache hit, no loader runs, so the listener is called here, on
            // the pool thread.
            if (asyncLoadMap.isEmpty()) {
                listener.onResult(resultMap, null);
            }
        };

        if (idle) {
            final LinkedBlockingDeque<Runnable> loadRunnables = new LinkedBlockingDeque<>();
            // With core size zero and an unbounded queue, ThreadPoolExecutor queues tasks instead
            // of adding threads and starts a worker only when none is alive; idle workers end
            // after 10 ms.
            executor = new ThreadPoolExecutor(0, ProcessorLimit.getCount(),
                    10L, TimeUnit.MILLISECONDS, loadRunnables);
            idle = false;
        }

        if (executor != null) {
            try {
                executor.execute(slave);
            } catch (RejectedExecutionException ignored) {
            }
        }
    }

    @Override
    public void terminate() {
        batchCache.clear();
        // shutdownNow interrupts running tasks and discards queued ones, so those never report.
        if (executor != null) executor.shutdownNow();
        idle = true;
    }
}
