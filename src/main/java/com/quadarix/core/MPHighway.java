package com.quadarix.core;

import java.util.Locale;

/**
 * Travel speeds by highway (way) type, in meters per second, for route costs.
 */
final class MPHighway {

    /**
     * The walking pace used for ordinary ways.
     */
    static final double WALKING_SPEED = 1.4;

    private MPHighway() {
    }

    static double toSpeed(String highway) {
        if (highway == null) {
            return WALKING_SPEED;
        }
        switch (highway.toLowerCase(Locale.ROOT)) {
            case "steps":
                return 0.7;
            case "ladder":
                return 0.3;
            case "escalator":
            case "wheelchairlift":
                return 0.5;
            case "elevator":
                return 1.0;
            case "travelator":
                return 2.0;
            default:
                return WALKING_SPEED;
        }
    }
}
