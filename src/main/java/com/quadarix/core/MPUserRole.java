package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * A role an app user can have; some locations and routes are only open to certain roles. The key
 * is the role's id.
 */
public class MPUserRole {

    @SerializedName("key")
    private String key;

    @SerializedName("value")
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
