/*
 * Lists the kinds of URL resource group, each with its serialized name and the local folder its
 * files go in.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * Specifies whether the resource group is supposed to be json, images, external images or tiles
 */
public enum MPUrlResourceGroupType {
    /**
     * Json has a null folder, while Images and ExternalImages share "images".
     */
    @SerializedName( "Json" )           TYPE_JSON("Json", null),
    @SerializedName( "Images" )         TYPE_IMAGES("Images", "images"),
    @SerializedName( "ExternalImages" ) TYPE_EXT_IMAGES("ExternalImages", "images"),
    @SerializedName( "Tiles" )          TYPE_TILES("Tiles", "tiles");

    @SerializedName( "name" )
    private final String typeName;

    @SerializedName( "folder" )
    private final String folder;

    MPUrlResourceGroupType( String name, String folder ) {
        this.typeName = name;
        this.folder = folder;
    }

    final String getFolder() {
        return folder;
    }
}
