package com.quadarix.core;

/**
 * Names the turn at a route node from the change in bearing, in degrees clockwise (0-360).
 */
final class MPManeuver {

    private static final String[] MANEUVERS = {
            "straight", "turn-slight-right", "turn-right", "turn-sharp-right",
            "uturn", "turn-sharp-left", "turn-left", "turn-slight-left"
    };

    private MPManeuver() {
    }

    /**
     * Each maneuver covers 45 degrees centred on its direction; for example 10 gives "straight" and
     * 95 "turn-right".
     */
    static String getManeuver(float bearingDiff) {
        double diff = ((bearingDiff % 360) + 360) % 360;
        int sector = (int) Math.floor((diff + 22.5) / 45.0) % 8;
        return MANEUVERS[sector];
    }
}
