package com.quadarix.core;

import java.util.List;

/**
 * Read access to a MapControl's state for its controllers.
 */
interface MapControlHost {

    List<MPLocation> getLocations();

    MPFloorSelectorInterface getFloorSelector();

    MapViewState getPaddingHolder();

    MapState getMapState();

    MapControl getAbstractMapControl();
}
