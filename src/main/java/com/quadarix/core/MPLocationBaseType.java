package com.quadarix.core;

/**
 * The kind of a location, from its "locationType" property.
 */
public enum MPLocationBaseType {
    POI,
    AREA,
    ROOM,
    ASSET,
    FLOOR,
    BUILDING,
    VENUE
}
