/*
 * Gson data holder for one location's JSON, with each field bound to the key in its
 * SerializedName. The wrapper types Long, Boolean and Integer let an absent activeFrom, activeTo,
 * bookable or status stay null instead of becoming 0 or false. GeoJsonViewModel builds one with
 * every field left null.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

final class LocationDto {

    @SerializedName("name")
    String name;

    @SerializedName("aliases")
    String[] aliases;

    @SerializedName("categories")
    HashMap<String, String> categories;

    @SerializedName("floor")
    String floor;

    @SerializedName("floorName")
    String floorName;

    @SerializedName("building")
    String building;

    @SerializedName("venue")
    String venue;

    @SerializedName("displayRule")
    MPImmutableDisplayRule displayRule;

    @SerializedName("type")
    String type;

    @SerializedName("description")
    String description;

    @SerializedName("externalId")
    String externalId;

    @SerializedName("activeFrom")
    Long activeFrom;

    @SerializedName("activeTo")
    Long activeTo;

    @SerializedName("contact")
    HashMap<String, MPDataField> contact;

    @SerializedName("fields")
    HashMap<String, MPDataField> fields;

    @SerializedName("imageURL")
    String imageURL;

    @SerializedName("locationType")
    String locationType;

    @SerializedName("anchor")
    MPPoint anchor;

    @SerializedName("bookable")
    Boolean bookable;

    @SerializedName("status")
    Integer status;
}
