package com.quadarix.core;

import com.quadarix.core.errors.MIError;

/**
 * Told when QuadaRix has loaded; error is null on success.
 */
public interface OnQuadaRixReadyListener {
    void onQuadaRixReady(MIError error);
}
