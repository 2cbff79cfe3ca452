/*
 * Handle to an overlay returned by MPIMapProvider.addTileOverlay.
 */
package com.quadarix.core.models;

public interface MPITileOverlay {

    void remove();

    void setVisible(boolean visible);

    void clearTileCache();
}
