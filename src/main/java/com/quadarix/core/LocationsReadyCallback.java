package com.quadarix.core;

import com.quadarix.core.errors.MIError;

import java.util.List;

/**
 * Callback for receiving locations once they are ready.
 */
interface LocationsReadyCallback {

    /**
     * Invoked with the resulting locations, or with an error.
     */
    void onLocationsReady(final List<List<MPLocation>> updatedLocations, final MIError error);
}
