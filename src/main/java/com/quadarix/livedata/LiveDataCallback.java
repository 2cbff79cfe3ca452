package com.quadarix.livedata;

import com.quadarix.core.errors.MIError;

import java.util.List;

/**
 * Receives the live updates of a state request, or the error that stopped it.
 */
interface LiveDataCallback {
    void onResult(List<LiveUpdate> updates, MIError error);
}
