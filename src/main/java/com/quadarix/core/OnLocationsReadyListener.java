/*
 * Callback that delivers a list of locations together with an MIError value.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;

import java.util.List;

public interface OnLocationsReadyListener {
    void onLocationsReady(List<MPLocation> locations, MIError error);
}
