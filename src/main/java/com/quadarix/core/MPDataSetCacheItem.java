/*
 * Tracks one data set's disk cache: its id, scope and file cache directory, the downloaded
 * resource group that lists URLs, and a stored size, timestamp and status, all serialized by Gson
 * under the given names. The scope decides which resource groups count toward the sync size and
 * which files are requested. Moving to a lower scope deletes files the new scope does not keep.
 * Disk usage is measured by walking the data directory.
 */
package com.quadarix.core;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * An item for storage management
 */
public class MPDataSetCacheItem {

    @SerializedName("id")
    private final String itemId;

    @SerializedName("scope")
    private MPDataSetCacheScope scope;

    @SerializedName("fileCache")
    private final FileCache fileCache;

    @SerializedName("urlResourceCollection")
    private ResourceGroup urlResourceCollection;

    @SerializedName("syncSize")
    private long syncSize;

    @SerializedName("cachedTimestamp")
    private long timestamp;

    @SerializedName("status")
    private int status = 0;

    MPDataSetCacheItem(String itemId, FileCache fileCache, MPDataSetCacheScope scope) {
        this.itemId = itemId;
        this.fileCache = fileCache;
        this.scope = scope;
    }

    /**
     * Get the item id for the caching.
     *
     * @return the item id
     * */
    public String getId() {
        return this.itemId;
    }

    /**
     * Get the estimated disk file size required to sync the item data in its whole aspect.
     *
     * @return the size of the item data
     * */
    public long getSyncSize() {
        // With a resource group present, only groups the scope includes are summed, so the result
        // follows the current scope. Without one, the stored syncSize is returned, which
        // setUrlResourceCollection takes from the total of all groups regardless of scope.
        if (urlResourceCollection != null) {
            long sum = 0;
            for (UrlResourceGroup grp: urlResourceCollection.getResources()) {
                if (this.scope.typeIsIncluded(grp.getType())) {
                    sum = sum + grp.getEstimatedSize();
                }
            }
            return sum;
        }
        return this.syncSize;
    }

    /**
     * Gets the timestamp for the caching.
     *
     * @return the downloaded timestamp
     * */
    public long getTimestamp() {
        return this.timestamp;
    }

    /*
    * Requests for the files downloaded by the cache item
    * */
    final List<ApiRequest> getCacheFiles() {
        // Needs urlResourceCollection to be set. Each URL of an included group becomes one
        // request, whose cache file is named by FileCache.toFileName and stored in the group's
        // folder under the cache directory, or in the directory itself when the group has no
        // folder.
        List<ApiRequest> files = new ArrayList<>();
        for (UrlResourceGroup grp: this.urlResourceCollection.getResources()) {

            if (this.scope.typeIsIncluded(grp.getType())) {
                final String groupFolder = grp.getType().getFolder();
                final String groupDirectory = groupFolder != null ? PathJoiner.join(new StringBuilder().append(this.fileCache.getDirectory()), File.separator, groupFolder) : this.fileCache.getDirectory();
                for (String url: grp.getUrls()) {
                    final String file = FileCache.toFileName(url);
                    files.add(new ApiRequest
                        .ApiRequestBuilder(url)
                        .setCacheEntry(file, groupDirectory)
                        .build()
                    );
                }
            }
        }
        return files;
    }

    /*
    * Set a cach scope. deletes directories to match
    * */
    final void applyScope(MPDataSetCacheScope scope) {
        final int newScopeIndex = scope.ordinal();
        final int currentScopeIndex = this.scope.ordinal();
        // Only a move to a scope with a lower ordinal deletes files, so the declaration order of
        // MPDataSetCacheScope decides what counts as narrower; raising or keeping the scope
        // deletes nothing.
        if (newScopeIndex < currentScopeIndex) {
            deleteForScope(scope);
        }
        this.scope = scope;
    }

    /**
     * @hide
     */
    @Deprecated(since = "4.1.0")
    public long getCacheSize(Context c) {
        return getCacheSize();
    }

    /**
     * Get the estimated current disk size of the item data.
     *
     * @return the size of the item data
     * */
    public long getCacheSize() {
        // Adds up file lengths under the data subdirectory of the cache directory, going into
        // subfolders through measureSize; a null file cache gives 0.
        final FileCache fc = this.fileCache;
        long dataSize = 0;
        if (fc != null) {
            final File file = FileUtils.getDataSubdir(fc.getDirectory());
            if (file.isDirectory()) {
                for (File next: file.listFiles()) {
                    if (next.isFile()) {
                        dataSize += next.length();
                    } else {
                        dataSize += measureSize(next);
                    }
                }
            } else if (file.isFile()) {
                dataSize += file.length();
            }
        }
        return dataSize;
    }

    private long measureSize(File dir) {
        long dataSize = 0L;
        if (dir.isDirectory()) {
            for (java.io.File second: dir.listFiles()) {
                if (second.isFile()) {
                    dataSize += second.length();
                } else {
                    dataSize += measureSize(second);
                }
            }
        } else if (dir.isFile()) {
            dataSize += dir.length();
        }
        return dataSize;
    }

    final void setTimestamp(long itemTimestamp) {
        this.timestamp = itemTimestamp;
    }

    final void setStatus(int status) {
        this.status = status;
    }

    final void setUrlResourceCollection(ResourceGroup collection) {
        this.urlResourceCollection = collection;
        // Stores the total of every group, not only the groups in scope; collection must be
        // non-null.
        this.syncSize = this.urlResourceCollection.getTotalEstimatedSize();
    }

    /**
     * @hide
     */
    final void deleteForScope(MPDataSetCacheScope scope) {
        final String id = getId();
        // Arrow cases do not fall through. BASIC deletes each external-image URL's file from the
        // images folder plus the whole tiles folder, and needs urlResourceCollection to be set.
        // DETAILED deletes only the tiles folder, and any other scope deletes nothing. Paths are
        // relative, built as id/folder/name.
        switch (scope) {
            case BASIC -> {
                final UrlResourceGroup urlResourceGroup = this.urlResourceCollection.findResource(MPUrlResourceGroupType.TYPE_EXT_IMAGES);
                final String folder = MPUrlResourceGroupType.TYPE_IMAGES.getFolder();
                if (urlResourceGroup != null) {
                    for (String url : urlResourceGroup.getUrls()) {
                        final String name = FileCache.toFileName(url);
                        FileUtils.deleteDataFileIfExists(new StringBuilder(id).append(File.separator).append(folder).append(File.separator).append(name).toString());
                    }
                }
                FileUtils.deleteDataFile(new StringBuilder(id).append(File.separator).append(MPUrlResourceGroupType.TYPE_TILES.getFolder()).toString());
            }
            case DETAILED -> FileUtils.deleteDataFile(new StringBuilder(id).append(File.separator).append(MPUrlResourceGroupType.TYPE_TILES.getFolder()).toString());
            default -> {
            }
        }
    }
}
