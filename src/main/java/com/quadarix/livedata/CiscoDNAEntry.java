package com.quadarix.livedata;

import com.google.gson.annotations.SerializedName;

/**
 * A device position published on a "ciscodna" topic: {"deviceId", "latitude", "longitude",
 * "floorIndex", "timestamp"}. It is turned into a position {@link LiveUpdate} for the device.
 */
final class CiscoDNAEntry {

    @SerializedName("deviceId")
    String deviceId;

    @SerializedName("latitude")
    double latitude;

    @SerializedName("longitude")
    double longitude;

    @SerializedName("floorIndex")
    int floorIndex;

    @SerializedName("timestamp")
    String timestamp;
}
