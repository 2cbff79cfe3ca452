package com.quadarix.core;

/**
 * Callback receiving two integer values.
 */
interface TwoIntCallback {
    /**
     * Values arrive in a fixed order: floorId first, then changedIndex.
     */
    void onPairChanged(final int floorId, final int changedIndex);
}
