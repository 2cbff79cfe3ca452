package com.quadarix.core;

/**
 * Draws the user's position on the map.
 */
public interface MPIPositionPresenter {

    void setPosition(MPPositionResultInterface position);

    void setVisible(boolean visible);

    void setMarkerOpacity(float opacity);

    void updateDisplayRule(MPDisplayRule rule);
}
