package com.quadarix.core.models;

import android.view.View;

/**
 * Supplies the view shown in a marker's info window. A null view means no info window.
 */
public interface IInfoWindowAdapter {
    View infoContents(MPIMarker marker);
}
