package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * A venue's name, aliases and custom fields in the current language.
 */
public class MPVenueInfo {

    @SerializedName("name")
    String name;

    @SerializedName("aliases")
    String[] aliases;

    @SerializedName("fields")
    HashMap<String, MPDataField> dataFields;

    public String getName() {
        return name;
    }

    public String[] getAliases() {
        return aliases;
    }
}
