/*
 * Gson mapping for positioning-provider settings. The JSON keys "ciscodna" and "indooratlas3" fill
 * the two fields, and each stays null when its key is absent.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

final class PositioningConfig {

    @SerializedName("ciscodna")
    private MPCiscoDNAConfig ciscoDnaConfig;

    @SerializedName("indooratlas3")
    private MPIndoorAtlasConfig indoorAtlasConfig;

    final MPCiscoDNAConfig getCiscoDnaConfig() {
        return ciscoDnaConfig;
    }

    final MPIndoorAtlasConfig getIndoorAtlasConfig() {
        return indoorAtlasConfig;
    }

}
