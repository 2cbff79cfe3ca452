package com.quadarix.core;

/**
 * Callback receiving two integer values.
 */
interface TwoIntCallback {
    /**
     * Values arrive in a fixed order: state first, then previousState.
     */
    void onStateChanged(final int state, final int previousState);
}
