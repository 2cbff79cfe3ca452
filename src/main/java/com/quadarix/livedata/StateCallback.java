/*
 * Receives the HTTP reply to a live data state request and reports it to a LiveDataCallback as
 * either a parsed update list or an MIError. The owning LiveDataRequester supplies the body
 * parser. The stored request is used only to name its URL in error logs.
 */
package com.quadarix.livedata;

import com.quadarix.core.MPDebugLog;
import com.quadarix.core.errors.MIError;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

final class StateCallback implements Callback
{
    final LiveDataRequester  owner;
    final LiveDataCallback    listener;
    final Request request;


    StateCallback(LiveDataRequester owner, LiveDataCallback listener, Request request) {
        this.owner    = owner;
        this.listener = listener;
        this.request  = request;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        MPDebugLog.LogE("d","Call failed - " + call.toString());
        listener.onResult(null, new MIError(6005));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        List<LiveUpdate> updates = null;

        if (response.isSuccessful()) {
            // A body that is too short or fails to parse gives null here, which becomes error
            // 6005.
            updates = owner.parseUpdates(response.body().string());

            if( updates != null )
                listener.onResult(updates,null);
            else
                listener.onResult(null, new MIError(6005));

        } else {
            MPDebugLog.LogE("d", "HTTP Error: " + response.code() + "url: " + request.url());
            MIError error = null;

            // Same mapping as fetchState: 403 carries the status under code 100, 304 means not
            // modified (6004), 400 an invalid topic (20), and anything else 6005.
            switch( response.code() ) {
                case 403:
                    error = new MIError(100, response.code());
                    break;
                case 304:
                    error = new MIError(6004, "Live data not modified");
                    break;
                case 400:
                    error = new MIError(20, "Topics sent to server was invalid");
                    break;
                default:
                    error = new MIError(6005);
                    break;
            }

            if( error != null )
                listener.onResult( null, error );
        }

        // Closed on both branches; on the success branch string() has already consumed the body.
        response.close();
    }
}
