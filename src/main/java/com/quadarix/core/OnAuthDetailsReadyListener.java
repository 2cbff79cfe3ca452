package com.quadarix.core;

/**
 * Receives the solution's authentication details; null when they could not be fetched.
 */
public interface OnAuthDetailsReadyListener {
    void onAuthDetailsReady(MPAuthDetails authDetails);
}
