package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * A 3D geometry derived for a location, keyed by the location id: its "extrusion" or "wall"
 * outline.
 */
public class MPDerivedGeometry {

    @SerializedName("key")
    String key;

    @SerializedName("geometryType")
    String geometryType;

    @SerializedName("geoJson")
    MPGeometry geoJson;
}
