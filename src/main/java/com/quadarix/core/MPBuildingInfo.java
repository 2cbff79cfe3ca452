package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * A building's name, aliases and custom fields in the current language.
 */
public class MPBuildingInfo {

    @SerializedName("name")
    String name;

    @SerializedName("aliases")
    String[] aliases;

    @SerializedName("fields")
    HashMap<String, MPDataField> fields;

    public String getName() {
        return name;
    }

    public String[] getAliases() {
        return aliases;
    }
}
