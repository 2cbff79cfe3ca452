package com.quadarix.core;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * This class is used for deserializing JSON.
 */
final class ResourceGroup {

    @SerializedName("Name")
    private String name;

    @SerializedName("resources")
    private List<UrlResourceGroup> resources;

    /**
     * Expose only matters for a Gson instance built to exclude fields without it. A missing value
     * is read as 0.
     */
    @Expose
    @SerializedName("totalEstimatedSize")
    private long totalEstimatedSize;

    final List<UrlResourceGroup> getResources() {
        return resources;
    }

    /**
     * Returns the total estimated size of the resource group where the metadata should be included.
     *
     * @return (long) size of the resources in the resource group
     */
    final long getTotalEstimatedSize() {
        return totalEstimatedSize;
    }

    /**
     * Finds a resource group matching the passed type
     *
     * @param type MPUrlResourceGroupType to match
     * @return UrlResourceGroup - The matching resource group, or null
     */
    final UrlResourceGroup findResource(MPUrlResourceGroupType type) {
        // Returns the first group whose type matches, so later groups of the same type are
        // ignored.
        for (UrlResourceGroup res : resources) {
            if (res.getType() == type) {
                return res;
            }
        }
        return null;
    }
}
