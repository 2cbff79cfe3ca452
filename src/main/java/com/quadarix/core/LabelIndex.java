/*
 * Gson-mapped holder pairing a string-to-string labels map with an integer index.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

final class LabelIndex {

    @SerializedName("labels")
    HashMap<String, String> labels;

    @SerializedName("index")
    int index;
}
