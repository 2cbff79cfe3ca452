package com.quadarix.core;


/**
 * A source of the user's position, such as an indoor positioning system.
 */
public interface MPPositionProvider {
    void addOnPositionUpdateListener(OnPositionUpdateListener listener);

    void removeOnPositionUpdateListener(OnPositionUpdateListener listener);
}
