/*
 * Exposes a MapControl's internals through MapControlHost. Each getter reads the wrapped control's
 * package-private fields at call time, so it sees mapState, selectionController and paddingHolder
 * as they are now, including null before the MapControl constructor has assigned them.
 */
package com.quadarix.core;

import java.util.List;

final class ControlBridge implements MapControlHost, Sentinel {
    final MapControl mapControl;

    ControlBridge( MapControl mapControl ) {
        this.mapControl = mapControl;
    }

    @Override
    public final List<MPLocation>           getLocations()       { return mapControl.mapState.getLocations(); }
    @Override
    public final MPFloorSelectorInterface   getFloorSelector()   { return mapControl.selectionController.getVenueBuildingSelector().getFloorSelector(); }
    @Override
    public final MapViewState               getPaddingHolder()   { return mapControl.paddingHolder; }
    @Override
    public final MapState                   getMapState()        { return mapControl.mapState; }
    @Override
    public final MapControl                 getAbstractMapControl() { return mapControl; }
}
