package com.quadarix.core;

import java.util.Locale;

/**
 * Travel modes and their vehicle numbers, which index MPNodeData's vehicle access tables.
 */
final class MPTravelMode {

    static final int WALKING = 0;
    static final int BICYCLING = 1;
    static final int DRIVING = 2;
    static final int TRANSIT = 3;

    private MPTravelMode() {
    }

    /**
     * An unknown or null mode counts as walking.
     */
    static int toVehicle(String travelMode) {
        if (travelMode == null) {
            return WALKING;
        }
        switch (travelMode.toUpperCase(Locale.ROOT)) {
            case "BICYCLING":
                return BICYCLING;
            case "DRIVING":
                return DRIVING;
            case "TRANSIT":
                return TRANSIT;
            default:
                return WALKING;
        }
    }
}
