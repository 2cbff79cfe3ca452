/*
 * Parses a JSON list of buildings, from a stream or from raw text, into an MPBuildingCollection
 * and keeps it in the shared memory cache under a composite key. The constructor and setUrl both
 * derive fileName from cacheDir and keySuffix, and startLoading reads from that fileName. So a
 * changed suffix takes effect only once setUrl has run. When a collection is already cached, new
 * data goes to that collection's update method and does not replace it.
 */
package com.quadarix.core;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class BuildingCollectionLoader extends AbstractCacheLoader {

    /**
     * The inherited flags are set before fileName is derived, and fileName uses whatever cacheDir
     * and keySuffix the superclass constructor left.
     */
    BuildingCollectionLoader(WeakReference callback, String apiKey, String requestKey) {
        super(callback, apiKey, requestKey);
        useCompositeKey = true;
        errorCode = 1010;
        fileName = SyncUrls.getBuildingsUrl(cacheDir, keySuffix);
    }

    @Override
    protected final void cacheData(Object data) {
        MPBuildingCollection buildings = (MPBuildingCollection) data;

        String key = getCacheKey();
        MPBuildingCollection cachedBuildings = (MPBuildingCollection) memoryCache.get(key);
        boolean buildingsUpdated = false;

        // The incoming collection is stored only when nothing is cached under this key; otherwise
        // it is handed to update and then dropped.
        if (cachedBuildings != null) {
            cachedBuildings.update(buildings);
            buildingsUpdated = true;
        }

        if (!buildingsUpdated) {
            memoryCache.put(key, buildings);
        }
    }

    @Override
    protected final Object parse(InputStream is) throws IOException, JsonIOException, JsonSyntaxException {
        // A null parse result yields null, not an empty collection.
        ArrayList internalBuildings = (ArrayList) MPJsonParser.parse(is, new BuildingListType().getType());
        return internalBuildings != null ? new MPBuildingCollection(internalBuildings) : null;
    }

    /**
     * Re-deriving fileName here keeps the next startLoading in step with the new suffix.
     */
    protected final void setUrl(String suffix){
        keySuffix = suffix;
        fileName = SyncUrls.getBuildingsUrl(cacheDir, keySuffix);
    }

    @Override
    protected final Object parseText(String rawData) throws IOException, JsonIOException, JsonSyntaxException {
        ArrayList internalBuildings = (ArrayList) MPJsonParser.parse(rawData, new BuildingListType().getType());
        return internalBuildings != null ? new MPBuildingCollection(internalBuildings) : null;
    }

    @Override
    protected final void startLoading(LoadCallback cacheStream) {
        load(fileName, cacheStream);
    }

    @Override
    protected final void clearMemoryCache() {

        HashMap<String, MPBuildingCollection> cache = memoryCache;
        if (cache != null) {
            // Every building of every cached collection is released, last index first, before the
            // map itself is cleared.
            for (Map.Entry<String, MPBuildingCollection> internalBuilding : cache.entrySet()) {
                MPBuildingCollection collection = internalBuilding.getValue();
                for (int i = collection.buildings.size() - 1; i >= 0; --i) {
                    collection.buildings.get(i).release();
                }

            }
            memoryCache.clear();

        }

    }
}
