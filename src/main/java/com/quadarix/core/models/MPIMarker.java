package com.quadarix.core.models;

/**
 * A marker on the map. Its id is the id of the location it shows.
 */
public interface MPIMarker {
    String getId();
}
