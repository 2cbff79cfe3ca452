package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * The data set (solution content) the SDK has loaded.
 */
public class MPDataSet {

    @SerializedName("id")
    private String id;

    public String getId() {
        return id;
    }
}
