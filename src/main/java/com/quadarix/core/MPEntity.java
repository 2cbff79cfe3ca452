package com.quadarix.core;

import com.quadarix.core.models.MPLatLngBounds;

/**
 * Something with a place on the map: a venue, building or location.
 */
public interface MPEntity {

    MPPoint getPosition();

    MPLatLngBounds getBounds();

    /**
     * True when the entity is a single point rather than an area.
     */
    boolean isPoint();
}
