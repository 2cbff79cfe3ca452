/*
 * Fetches one URL through NetworkManager into a cache entry at the given path and file name. It
 * reports EXECUTING before the request and FINISHED when the response arrives.
 */
package com.quadarix.core;

final class DownloadTask extends TaskStateNotifier {

    private final String url;
    private final String path;
    private final String fileName;

    DownloadTask(String url, String path, String fileName ) {
        this.url = url;
        this.path = path;
        this.fileName = fileName;
    }

    final void execute(OnFinishCallback onDownloadFinished, OnStartCallback onDownloadQueued) {
        dispatchState(TaskState.EXECUTING);

        ApiRequest.ApiRequestBuilder requestBuilder = new ApiRequest.ApiRequestBuilder(url);

        requestBuilder.setCacheEntry(path, fileName);

        // FINISHED is dispatched for every response whatever its status code, and only after that
        // is onDownloadQueued run, and only if it is non-null.
        ResponseListener responseListener = (apiRequest, data, statusCode, message) -> {
            MPDebugLog.LogI(TAG, new StringBuilder("Finished Downloading: ").append(url).toString());
            dispatchState(TaskState.FINISHED);

            if (onDownloadQueued != null)
                onDownloadQueued.onStart();
        };

        NetworkManager.fetch(requestBuilder.build(), responseListener);

    }

    private static final String TAG = "n2";

}
