package com.quadarix.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Singleton class used to keep track of pending updates to the Locations currently on the map.
 */
final class PendingLocationUpdates {
    /**
     * Created lazily on first use and kept for the process.
     */
    private static PendingLocationUpdates instance;
    private final HashMap<String, MPLocation> pendingLocations;
    private OnWillUpdateLocationsOnMap updateListener;

    private PendingLocationUpdates() {
        pendingLocations = new HashMap<>();
    }

    /**
     * Get the instance of {@link PendingLocationUpdates}
     *
     * @return the instance of {@link PendingLocationUpdates}
     */
    static PendingLocationUpdates getInstance() {

        if (instance == null) {
            instance = new PendingLocationUpdates();
        }
        return instance;
    }

    /**
     * Notify about the locations currently added to the map
     * @param locations The locations currently added to the map
     */
    final void notifyPendingLocations(List<MPLocation> locations) {
        // Without a listener, pending entries are kept rather than dropped.
        if (updateListener == null) {
            return;
        }
        if (pendingLocations.size() == 0) {
            return;
        }

        final ArrayList<MPLocation> filtered = new ArrayList<>(pendingLocations.size());
        for (MPLocation loc : locations) {
            if (pendingLocations.containsKey(loc.getLocationId())) {
                filtered.add(loc);
                pendingLocations.remove(loc.getLocationId());
            }
        }
        if (filtered.size() > 0) {
            // The filtered list is built before posting, and the listener receives it on the main
            // queue.
            MainThread.postMainQueue(() -> {
                updateListener.onWillUpdateLocationsOnMap(filtered);
            });
        }
    }

    /**
     * Set the listener for updates on locations
     *
     * @param listener the listener to use when the locations on the current floor are updated
     */
    final void setUpdateListener(OnWillUpdateLocationsOnMap listener) {
        this.updateListener = listener;
    }

    /**
     * Add pending updates to the locations
     * @param locations the pending locations
     */
    final void addPendingLocations(List<MPLocation> locations) {
        for (MPLocation loc : locations) {
            if (!pendingLocations.containsKey(loc.getLocationId())) {
                pendingLocations.put(loc.getLocationId(), loc);
            }
        }
    }

}
