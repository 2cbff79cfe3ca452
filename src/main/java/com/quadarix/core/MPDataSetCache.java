package com.quadarix.core;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A cached data set.
 */
public class MPDataSetCache {

    /**
     * These serialized names are the keys in the persisted "datasets" JSON, and renaming them
     * stops stored data from mapping onto these fields. dataSetId is stored under "solutionId" and
     * the single cache item under "cacheItems".
     */
    @SerializedName("solutionId")
    private final String dataSetId;

    @SerializedName("fileCache")
    private final FileCache fileCache;

    @SerializedName("cacheItems")
    private final MPDataSetCacheItem cacheItem;

    @SerializedName("urlResourceCollection")
    private ResourceGroup urlResourceCollection;

    @SerializedName("scope")
    private MPDataSetCacheScope scope;

    private boolean loadFailed = false;

    /**
     * Create a dataset cache managed element
     *
     * @param id a dataset id (solutionId), appended to folders and helps identifing the dataset
     * @param fc a file cache object to reference. hosts the location of where the cache storage is located
     * @param s a andatory scope for this dataset cache
     */
    MPDataSetCache(final String id, final FileCache fc, final MPDataSetCacheScope s) {
        this.fileCache = fc;
        this.dataSetId = id;
        this.scope = s;
        this.cacheItem = new MPDataSetCacheItem(id, fc, s);
    }

    /**
     * @hide
     */
    final DownloadTask createLoader() {
        // create a download task to retrieve the ResourceGroup for the cache item
        // store the collection in the file cache location/tempfile

        final String dataSetUrl = PathUtils.getDataSetUrl(this.dataSetId, null);
        // The cache file name is derived from the dataset URL. The same name goes to onLoaded, so
        // it reads the file this task was given.
        final String collectionCacheFile = FileCache.toFileName(dataSetUrl);
        final String id = this.fileCache.getDirectory();
        final DownloadTask loader =  new DownloadTask(dataSetUrl, collectionCacheFile, id);
        // The callback receives the task's state, and onLoaded acts only on FINISHED.
        loader.addListener(state -> this.onLoaded(collectionCacheFile, id, state));
        return loader;
    }

    /**
     * @hide
     */
    final ResourceGroup getUrlResourceCollection() {
        return this.urlResourceCollection;
    }

    /**
     * @hide
     */
    final List<String> getTilePaths() {
        // Builds on-disk tile paths as cache directory / tiles folder / file name from each URL.
        // The list is empty when there is no collection or hasTiles is false.
        final ArrayList<String> tileGroupPaths = new ArrayList<>(1);
        if (this.urlResourceCollection != null && hasTiles()) {
            final UrlResourceGroup urlGroup = this.urlResourceCollection.findResource(MPUrlResourceGroupType.TYPE_TILES);
            if (urlGroup != null) {
                final String path = this.fileCache.getDirectory() + File.separator + urlGroup.getType().getFolder();
                for (String url: urlGroup.getUrls()) {
                    tileGroupPaths.add(new StringBuilder(path).append(File.separator).append(FileCache.toFileName(url)).toString());
                }
            }
        }
        return tileGroupPaths;
    }

    /**
     * @hide
     */
    final boolean hasTiles() {
        // Tiles count only when the scope includes them and the collection has a tiles group with
        // at least one URL.
        if (this.urlResourceCollection == null) {
            return false;
        }
        final boolean scopeHasTiles = this.scope.hasTiles();
        final UrlResourceGroup gr = this.urlResourceCollection.findResource(MPUrlResourceGroupType.TYPE_TILES);
        return scopeHasTiles && gr != null && !gr.getUrls().isEmpty();
    }

    /**
     * @hide
     */
    final boolean isLoadFailed() {
        return this.loadFailed;
    }

    /**
     * Get the cache item for this dataset
     * @return a cache item object
     */
    public MPDataSetCacheItem getCacheItem() {
        return this.cacheItem;
    }

    /**
     * Get the dataset id
     * @return dataset id
     */
    public String getDataSetId() {
        return this.dataSetId;
    }

    /**
     * Get the hosting file cache.
     * @return a file cache object
     */
    public FileCache getFileCache() {
        return this.fileCache;
    }

    /**
     * Get the scope to use for the dataset cache.
     * @return a MPDataSetCacheScope identifier
     */
    public MPDataSetCacheScope getScope() {
        return this.scope;
    }

    /**
     * Returns the id of the CMS solution.
     *
     * @return the id of the CMS solution
     */
    public String getSolutionId() {
        return this.dataSetId;
    }

    /**
     * Deprecated. Please use {@link #setScope(MPDataSetCacheScope)}
     * @param context ignored
     * @param scope the new dataset cacge scope
     */
    @Deprecated(since = "4.1.0")
    public void setScope(Context context, MPDataSetCacheScope scope) {
        this.setScope(scope);
    }

    /**
     * Change scope to use for the dataset cache.
     *
     * @param scope a MPDataSetCacheScope identifier
     * */
    public void setScope(MPDataSetCacheScope scope) {
        // applyScope runs before persisting, so narrowing the scope deletes files first and the
        // written JSON then holds the new scope.
        this.scope = scope;
        this.cacheItem.applyScope(scope);

        // persist the managed data sets
        FileUtils.writeJson("datasets", null, MPDataSetCacheManager.getInstance().getManagedDataSets());
    }

    /**
     * States other than FINISHED change nothing, so loadFailed keeps its previous value. A file
     * that cannot be read as a ResourceGroup marks the load as failed.
     */
    private void onLoaded(String cacheFilePath, String cacheFileId, TaskState state) {
        final String tag = "MPDataSetCache";
        if (state == TaskState.FINISHED) {
            this.urlResourceCollection = FileUtils.readObject(cacheFilePath, cacheFileId, ResourceGroup.class);
            if (this.urlResourceCollection != null) {
                this.loadFailed = false;

                final String dataSetId = this.dataSetId;
                // Only the current language is listed, so the loop runs once. With more languages,
                // the solution and solution-config URLs, which take no language, would be added
                // once per language.
                final List<String> languages =  Collections.singletonList(LanguageManager.getInstance().getLanguage());
                final int langListSize = languages.size();
                final ArrayList<String> paths = new ArrayList<>();

                /* collect varying files not referenced in UrlcollectionResource */
                for (int i = 0; i < langListSize; i++) {
                    final String language = languages.get(i);
                    paths.add(PathUtils.getVenuesUrl(dataSetId, language));
                    paths.add(PathUtils.getBuildingsUrl(dataSetId, language));
                    paths.add(PathUtils.getLocationsUrl(dataSetId, language));
                    paths.add(PathUtils.getCategoriesUrl(dataSetId, language));
                    paths.add(PathUtils.getLocationTypesUrl(dataSetId, language));
                    paths.add(PathUtils.getRouteNetworkUrl(dataSetId, language, null));
                    paths.add(PathUtils.getAppConfigUrl(dataSetId, language));
                    paths.add(PathUtils.getSolutionUrl(dataSetId));
                    paths.add(PathUtils.getSolutionConfigUrl(dataSetId));
                    paths.add(PathUtils.getDisplayRulesUrl(dataSetId, language));
                }
                // These extra URLs are added only when the collection has a JSON group; otherwise
                // they are dropped.
                final UrlResourceGroup urlGroup = this.urlResourceCollection.findResource(MPUrlResourceGroupType.TYPE_JSON);
                if (urlGroup != null) {
                    urlGroup.addUrls(paths);
                }

                // The item receives the collection, and with it the sync size, before the managed
                // data sets are persisted.
                this.cacheItem.setUrlResourceCollection(this.urlResourceCollection);
                FileUtils.writeJson("datasets", null, MPDataSetCacheManager.getInstance().getManagedDataSets());
            } else {
                this.loadFailed = true;
                MPDebugLog.LogE(tag, "ResourceGroup is null");
            }
        }
    }
}
