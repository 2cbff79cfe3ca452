package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * A location category: its key, display value and custom fields. index is the category's search
 * group index, set when the groups are built.
 */
public class MPCategory {

    @SerializedName("key")
    String key;

    @SerializedName("value")
    String value;

    @SerializedName("fields")
    HashMap<String, MPDataField> fields;

    transient int index;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public HashMap<String, MPDataField> getFields() {
        return fields;
    }
}
