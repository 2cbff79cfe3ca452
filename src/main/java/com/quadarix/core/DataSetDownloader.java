/*
 * Fetches every cache file of a data set item through NetworkManager and blocks the calling thread
 * until each fetch callback has run. State listeners get EXECUTING and the start callback runs
 * first; FINISHED and the finish callback follow.
 */
package com.quadarix.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Downloads all files of a data set cache item and waits until every download has finished.
 */
final class DataSetDownloader extends TaskStateNotifier {

    private final MPDataSetCacheItem cacheItem;

    DataSetDownloader(MPDataSetCacheItem item) {
        this.cacheItem = item;
    }

    final void download(
            OnStartCallback beforeDownloadListener,
            OnFinishCallback afterDownloadListener) {
        dispatchState(TaskState.EXECUTING);

        if (beforeDownloadListener != null)
            beforeDownloadListener.onStart();

        List<ApiRequest> apiRequests = cacheItem.getCacheFiles();
        // One count per request; an empty list lets await return at once.
        CountDownLatch latch = new CountDownLatch(apiRequests.size());

        for (ApiRequest apiRequest : apiRequests) {
            NetworkManager.fetch(apiRequest, (ResponseListener) (request, responseMessage, statusCode, error) -> {
                // Counts down whatever the status or error, so failed downloads still release the
                // wait.
                latch.countDown();
                MPDebugLog.LogI("o2", "Finished Downloading: " + apiRequest.getUrl());
            });
        }

        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // The interrupt flag is restored, and neither FINISHED nor the finish callback is
            // sent.
            Thread.currentThread().interrupt();
            return;
        }

        // Reached only once every fetch callback has run.
        dispatchState(TaskState.FINISHED);

        if (afterDownloadListener != null)
            afterDownloadListener.onFinish();
    }

}
