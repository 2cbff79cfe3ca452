package com.quadarix.core;

/**
 * Interface definition for a callback to be invoked when a latency measurement is made
 */
interface LatencyListener {
    /**
     * Called when a latency measurement has been made.
     *
     * @param latencyInMilliseconds The number of milliseconds the measured host took to respond
     */
    void onLatencyMeasured(int latencyInMilliseconds);
}
