/*
 * Holds one layer record read by Gson. Each field is bound to the JSON key named in its
 * @SerializedName, keys missing from the input leave the field null, and only geometry and
 * roomIdList have getters.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.List;

final class RouteLayer {

    @SerializedName("id")
    private String id;
    @SerializedName("type")
    private Integer type;
    @SerializedName("geometry")
    private MPPolygonGeometry geometry;
    @SerializedName("context")
    private String context;
    @SerializedName("floorIndex")
    private Integer floorIndex;
    @SerializedName("buildingId")
    private String buildingId;
    @SerializedName("venueId")
    private String venueId;
    @SerializedName("administrativeId")
    private String administrativeId;
    @SerializedName("graphId")
    private String graphId;
    @SerializedName("fields")
    private HashMap<String, Object> fields;
    @SerializedName("roomIdList")
    private List<String> roomIdList;

    public MPPolygonGeometry getGeometry() {
        return geometry;
    }

    public List<String> getRoomIdList() { return roomIdList; }

    /**
     * SOURCE retention discards this annotation at compile time, so reflection cannot see it at
     * run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {}
}
