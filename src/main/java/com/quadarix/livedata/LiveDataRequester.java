/*
 * Fetches the state of a live data topic over HTTP and turns the reply into a list of LiveUpdate
 * objects. fetchState builds the state URL, optionally with a modified-since timestamp, and sends
 * it asynchronously. Its callback runs parseUpdates on a successful body. The caller's
 * LiveDataCallback then gets either a non-null list with no error, or null with an MIError chosen
 * from the outcome.
 */
package com.quadarix.livedata;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.json.JsonSanitizer;
import com.quadarix.core.MPDebugLog;
import com.quadarix.core.MPJsonParser;
import com.quadarix.core.MPSharedConfig;
import com.quadarix.core.MPUriTemplate;
import com.quadarix.core.PathJoiner;
import com.quadarix.core.errors.MIError;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

final class LiveDataRequester
{
    public static final int NO_ERROR_CODE = 0;


    final List<LiveUpdate> parseUpdates(String stateJson) {
        // Bodies shorter than two characters cannot hold a JSON array, so they give null without
        // parsing; "[]" has length two and parses to an empty, non-null list.
        boolean jsonInvalid = stateJson == null || stateJson.length() < 2;
        List<LiveUpdate> updates = null;

        if (!jsonInvalid) {
            // The sanitizer rewrites JSON-like input into well-formed JSON before Gson reads it; a
            // parse error is logged and leaves the result null.
            stateJson = JsonSanitizer.sanitize(stateJson);

            try {
                updates = MPJsonParser.parse(stateJson, new LiveUpdateListType().getType());
            } catch (JsonIOException | JsonSyntaxException e) {
                MPDebugLog.LogE("d", e.getMessage());
            }
        }

        return updates;
    }

    final void fetchState(String topic, String onlyModifiedSinceISO, final LiveDataCallback callback)
    {
        String stateUrlTemplate = PathJoiner.join(new StringBuilder(), MPSharedConfig.liveDataApi(), "/api/state?topic={topic}");
        String which=stateUrlTemplate;
        MPUriTemplate urlTemplate = new MPUriTemplate();
        HashMap<String,String> map = new HashMap<>(2);

        // The onlyModifiedSince parameter is added only when a timestamp is given, so null leaves
        // the topic as the only query value.
        if( onlyModifiedSinceISO != null ) {
            which=stateUrlTemplate + "&onlyModifiedSince={onlyModifiedSince}";
            map.put("onlyModifiedSince", onlyModifiedSinceISO);
        }
        String encodedTopic = "";

        try {
            // The topic is percent-encoded as UTF-8 before substitution; if encoding throws, the
            // trace is printed and an empty topic is sent.
            encodedTopic = URLEncoder.encode(topic, StandardCharsets.UTF_8.displayName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        map.put("topic", encodedTopic);

        urlTemplate.setTemplate(which);
        String requestUrl = urlTemplate.generate(map);

        final Request request = new Request.Builder().url( requestUrl ).build();
        // A new client is built for each request, with call and read timeouts of 100 seconds.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .callTimeout(100, TimeUnit.SECONDS)
                .readTimeout(100, TimeUnit.SECONDS)
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MPDebugLog.LogE("d", "Call failed - " + call);
                callback.onResult(null, new MIError(6005));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                List<LiveUpdate> updates = null;

                if (response.isSuccessful()) {
                    // A successful status whose body is too short or fails to parse is still
                    // reported as error 6005.
                    updates = parseUpdates(response.body().string());

                    if( updates != null )
                        callback.onResult(updates,null);
                    else
                        callback.onResult(null, new MIError(6005));

                } else {
                    MPDebugLog.LogE("d", "HTTP Error: " + response.code() + "url: " + request.url());
                    MIError error = null;

                    // 403 gives code 100 carrying the status, 304 gives 6004, 400 gives 20, and
                    // any other status 6005.
                    switch( response.code() ) {
                        case 403:
                            error = new MIError(100, response.code());
                            break;
                        case 304:
                            error = new MIError(6004, "Live data not modified");
                            break;
                        case 400:
                            error = new MIError(20, "Topic sent to server was invalid");
                            break;
                        default:
                            error = new MIError(6005);
                            break;
                    }

                    if( error != null )
                        callback.onResult( null, error );
                }

                response.close();
            }
        });
    }
}
