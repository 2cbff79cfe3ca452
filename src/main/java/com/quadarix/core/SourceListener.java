/*
 * Callbacks a location source uses to report status changes, updates and loaded locations.
 */
package com.quadarix.core;

import java.util.List;

interface SourceListener {
    void onStatusChanged(MPLocationSourceStatus status);
    void onUpdate();
    void onItemsLoaded(List<MPLocation> data);
}
