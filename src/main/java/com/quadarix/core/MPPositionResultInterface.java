package com.quadarix.core;


/**
 * A position from a MPPositionProvider.
 */
public interface MPPositionResultInterface {
    MPPoint getPoint();

    boolean hasFloor();

    int getFloorIndex();
}
