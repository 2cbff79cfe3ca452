package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A route: its legs, and the way types it was asked to avoid.
 */
public class MPRoute {

    @SerializedName("legs")
    private List<MPRouteLeg> legs;

    private transient String[] avoids;

    public MPRoute(List<MPRouteLeg> legs) {
        this.legs = legs;
    }

    public List<MPRouteLeg> getLegs() {
        return legs;
    }

    public String[] getAvoids() {
        return avoids;
    }

    void setAvoids(String[] avoids) {
        this.avoids = avoids;
    }
}
