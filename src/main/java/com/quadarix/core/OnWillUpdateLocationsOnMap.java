package com.quadarix.core;

import java.util.List;

/**
 * Called with the locations about to be updated on the map, which the listener may still change.
 */
public interface OnWillUpdateLocationsOnMap {
    void onWillUpdateLocationsOnMap(List<MPLocation> locations);
}
