package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * A location type of the solution and the display rule its locations use.
 */
public class MPPOIType {

    @SerializedName("name")
    private String name;

    @SerializedName("displayRule")
    private MPImmutableDisplayRule displayRule;

    public String getName() {
        return name;
    }

    final MPImmutableDisplayRule getDisplayRule() {
        return displayRule;
    }
}
