package com.quadarix.core;

import com.quadarix.core.errors.MIError;

import java.util.List;

/**
 * Callback for receiving the result of a location query.
 */
interface LocationsResultCallback {

    /**
     * Invoked with the query result, or with an error.
     */
    void onLocationsResult(final List<MPLocation> organized, final List<MPLocation> locations, final List<String> ids, final MIError error);
}
