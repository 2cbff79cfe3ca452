/*
 * Gson-mapped resource group: a type, a list of URLs and an estimated size. The URL list is
 * created lazily, so getUrls and addUrls still work when the JSON had no "urls" key.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

final class UrlResourceGroup {

    @SerializedName("type")
    private MPUrlResourceGroupType type;

    @SerializedName("urls")
    private List<String> urls;

    @SerializedName("estimatedSize")
    private long estimatedSize;

    public final long getEstimatedSize() {
        return estimatedSize;
    }

    final MPUrlResourceGroupType getType() {
        return type;
    }

    final List<String> getUrls() {
        if (urls == null) {
            urls = new ArrayList<>();
        }
        // Returns the live list, so changes made by the caller affect this group.
        return urls;
    }

    final void addUrls(List<String> urls) {
        if (this.urls == null) {
            this.urls = new ArrayList<>();
        }

        // A null argument throws NullPointerException from addAll.
        this.urls.addAll(urls);
    }

}
