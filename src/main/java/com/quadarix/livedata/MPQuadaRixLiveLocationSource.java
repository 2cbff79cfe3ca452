package com.quadarix.livedata;

import android.content.Context;

import com.quadarix.core.MPLocation;
import com.quadarix.core.MPQuadaRixLocationSource;

import java.lang.ref.WeakReference;
import java.util.Collections;

/**
 * The QuadaRix location source with live data: the live updates LiveDataManager receives are
 * stored on the locations of this source, and its observers are told those locations changed.
 */
public class MPQuadaRixLiveLocationSource extends MPQuadaRixLocationSource {

    public MPQuadaRixLiveLocationSource(WeakReference<Context> contextRef) {
        super(contextRef);
        LiveDataManager.getInstance().setLiveLocationSource(this);
    }

    /**
     * An update for a location this source does not hold is dropped.
     */
    final void applyLiveUpdate(LiveUpdate update) {
        for (MPLocation location : getLocations()) {
            if (location.getLocationId().equals(update.getId())) {
                location.setLiveUpdate(update);
                updateLocations(Collections.singletonList(location));
                return;
            }
        }
    }

    @Override
    public void terminate() {
        LiveDataManager manager = LiveDataManager.getInstance();
        if (manager.getLiveLocationSource() == this) {
            manager.setLiveLocationSource(null);
        }
        super.terminate();
    }
}
