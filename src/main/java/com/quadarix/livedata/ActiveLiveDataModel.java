package com.quadarix.livedata;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The live data a solution offers: the domain types ("occupancy", "availability", ...) that have
 * live values, as {"domainTypes": [...]}.
 */
public class ActiveLiveDataModel {

    @SerializedName("domainTypes")
    private List<String> domainTypes;

    public List<String> getDomainTypes() {
        return domainTypes;
    }
}
