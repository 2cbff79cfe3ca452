/*
 * Loads the venue list through AbstractCacheLoader from a cache file, parses JSON from a stream or
 * text into an MPVenueCollection, and keeps the result in the memory cache. When a collection is
 * already cached under the same key, that instance is kept and updated from the new one through
 * updateFrom instead of being replaced.
 */
package com.quadarix.core;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

final class VenueCollectionLoader extends AbstractCacheLoader {

    VenueCollectionLoader(final WeakReference client, String _cacheDir, String _keySuffix) {
        super(client, _cacheDir, _keySuffix);
        useCompositeKey = true;
        errorCode = 1008;
        // refresh recomputes this same path from cacheDir and keySuffix.
        fileName = PathUtils.getVenueFilePath(cacheDir, keySuffix);
    }

    @Override
    protected final void cacheData(final Object result) {
        MPVenueCollection venueCollection = (MPVenueCollection) result;
        final String key = getCacheKey();
        // Merge into an already cached collection, else cache the new one
        final MPVenueCollection cachedCollection = (MPVenueCollection) memoryCache.get(key);
        if (cachedCollection != null) {
            cachedCollection.updateFrom(venueCollection);
        } else {
            memoryCache.put(key, venueCollection);
        }
    }

    @Override
    protected final Object parse(InputStream inputStream) throws IOException, JsonIOException, JsonSyntaxException {
        // A null parse result gives null rather than an empty collection; parseText does the same
        // for text input.
        ArrayList<MPVenue> venues = (ArrayList<MPVenue>) MPJsonParser.parse(inputStream, new VenueListTypeToken().getType());
        return venues != null ? new MPVenueCollection(venues) : null;
    }

    /**
     * Recomputes the cache file name from the current cache dir; the argument is not used.
     * @param _cacheDir Not used
     */
    protected final void refresh(final String _cacheDir)
    {
        fileName = PathUtils.getVenueFilePath(cacheDir, keySuffix);
    }

    @Override
    protected final void startLoading(LoadCallback target) {
        load(fileName, target);
    }

    @Override
    protected final Object parseText(String text) throws IOException, JsonIOException, JsonSyntaxException {
        ArrayList<MPVenue> venues = (ArrayList<MPVenue>) MPJsonParser.parse(text, new VenueListTypeToken().getType() );
        return venues != null ? new MPVenueCollection(venues) : null;
    }
}
