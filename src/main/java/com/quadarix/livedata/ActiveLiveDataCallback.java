/*
 * Handles the asynchronous HTTP reply for active live data. A successful body is sanitized and
 * parsed into an ActiveLiveDataModel. Network failures, HTTP errors and unparsable bodies all
 * reach onDataReceived as null.
 */
package com.quadarix.livedata;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.json.JsonSanitizer;
import com.quadarix.core.MPDebugLog;
import com.quadarix.core.MPJsonParser;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

final class ActiveLiveDataCallback implements Callback
{
    final LiveDataRequester          requester;
    final OnActiveLiveDataResultListener listener;


    ActiveLiveDataCallback(LiveDataRequester owner, OnActiveLiveDataResultListener listener) {
        this.requester = owner;
        this.listener = listener;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // A network failure is reported as null, the same value the listener sees for HTTP errors
        // and bad JSON.
        listener.onDataReceived(null);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        ActiveLiveDataModel data = null;

        if (response.isSuccessful()) {
            // string() reads the whole body and closes it, so only the unsuccessful branch below
            // has to close the response itself.
            String json = response.body().string();
            boolean jsonInvalid = json == null || json.length() < 2;

            if (!jsonInvalid) {
                json = JsonSanitizer.sanitize(json);

                try {
                    data = MPJsonParser.parse(json, ActiveLiveDataModel.class);
                } catch (JsonIOException | JsonSyntaxException e) {
                    MPDebugLog.LogE("d", e.getMessage());
                }
            }
        } else {
            response.close();
        }

        listener.onDataReceived(data);
    }
}
