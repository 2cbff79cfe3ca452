/*
 * Gson model pairing a node or edge index with its access restriction strings.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.List;

final class AccessRestriction {

    @SerializedName("restrictions")
    public List<String> restrictions;
    @SerializedName("index")
    public int index;

}
