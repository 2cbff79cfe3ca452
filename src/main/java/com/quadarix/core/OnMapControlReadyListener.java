package com.quadarix.core;

import com.quadarix.core.errors.MIError;

/**
 * Told when a MapControl is ready; on failure mapControl may be null and error is set.
 */
public interface OnMapControlReadyListener {
    void onMapControlReady(MapControl mapControl, MIError error);
}
