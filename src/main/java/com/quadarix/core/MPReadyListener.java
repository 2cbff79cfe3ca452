package com.quadarix.core;

/**
 * Told when a piece of work is done.
 */
interface MPReadyListener {
    void onResult();
}
