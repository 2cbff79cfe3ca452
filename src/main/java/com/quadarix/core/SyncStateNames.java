/*
 * Maps the integer states of the data sync state machine to their constant names, for readable log
 * output.
 */
package com.quadarix.core;

final class SyncStateNames {
    // Provide names for the states of the data sync state machine.
    static String stateName(final int state)
    {
        // States run from -1 for the sync error to 7 for ready.
        switch (state) {
            case -1:
                return "STATE_DATA_SYNCHRONIZATION_ERROR";
            case 0:
                return "STATE_NOT_INITIALIZED";
            case 1:
                return "STATE_INITIALIZING";
            case 2:
                return "STATE_INITIALIZING_RESOLVING_GATEWAY";
            case 3:
                return "STATE_INITIALIZING_RESOLVING_GATEWAY_SYNCC";
            case 4:
                return "STATE_NO_DATA_SYNCHRONIZED";
            case 5:
                return "STATE_APPUSERROLES_SYNCHRONIZING";
            case 6:
                return "STATE_DATA_SYNCHRONIZING";
            case 7:
                return "STATE_READY";
            default:
                // Values outside -1 to 7 give an empty string, never null.
                return "";
        }

    }
}
