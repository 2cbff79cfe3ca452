/*
 * Tile style identified by its folder; the display name only labels it.
 */
package com.quadarix.core.models;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * A tile style of a venue. The folder names the tile set in the venue's tile URL.
 */
public class MPMapStyle {

    @SerializedName("folder")
    private String folder;

    @SerializedName("displayName")
    private String displayName;

    public MPMapStyle(String folder, String displayName) {
        this.folder = folder;
        this.displayName = displayName;
    }

    public String getFolder() {
        return folder;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MPMapStyle)) {
            return false;
        }
        MPMapStyle other = (MPMapStyle) o;
        // Equality looks only at the folder, so two styles with the same folder but different
        // display names are equal, and two null folders are equal too.
        return folder != null ? folder.equals(other.folder) : other.folder == null;
    }

    @Override
    public int hashCode() {
        // Uses only the folder, matching equals, so equal styles hash alike; a null folder hashes
        // to 0.
        return folder != null ? folder.hashCode() : 0;
    }

    @NonNull
    @Override
    public String toString() {
        return "MPMapStyle{folder=" + folder + ", displayName=" + displayName + "}";
    }
}
