/*
 * Loads the location list cache, keeping the parsed LocationCollection in memory under fileName
 * and reading the cache file from disk when needed. Two flags steer parsing: requestRemote clears
 * parseRawBytes so loadFromDisk reads the file as a plain list, while resolveData sets it so the
 * file is parsed like a remote response and merged into the collection already in memory. parse
 * and parseText both merge into what getCachedObject returns when there is one; skipNextRead makes
 * that lookup return null once so a fresh collection is built.
 */
package com.quadarix.core;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;

final class LocationListCacheLoader extends AbstractCacheLoader {

    boolean parseRawBytes = false;

    /**
     * One-shot: getCachedObject clears it the first time it sees it set.
     */
    boolean skipNextRead = false;

    List<MPUserRole> userRoles = null;

    /**
     * fileName is built after the super call, from cacheDir and keySuffix.
     */
    LocationListCacheLoader(WeakReference context, String key, String fromDate) {
        super(context, key, fromDate);
        useCompositeKey = true;
        errorCode = 1015;
        fileName = PathUtils.buildFileName(cacheDir, keySuffix, null);
    }

    @Override
    protected final void cacheData(Object object) {
        LocationCollection results = (LocationCollection) object;
        memoryCache.put(fileName, results);
    }

    /**
     * Returns null rather than an empty collection when the stream yields no list.
     */
    protected final LocationCollection parseLocations(InputStream is) throws IOException, JsonIOException, JsonSyntaxException {
        List<MPLocation> results = (List<MPLocation>) MPJsonParser.parse(is, new LocationListTypeToken().getType());
        if (results == null) return null;
        return new LocationCollection(results);
    }

    @Override
    protected final LocationCollection getCachedObject() {
        if (skipNextRead) {
            skipNextRead = false;
            return null;
        }
        return (LocationCollection) memoryCache.get(fileName);
    }

    @Override
    protected final LocationCollection loadFromDisk() {
        String path = getFilePath();
        InputStream is = openStream(path);
        if (is == null) return null;
        try {
            LocationCollection collection = null;
            // Plain list when raw-byte parsing is off; otherwise parse merges the file into the
            // in-memory collection.
            if (!parseRawBytes) {
                collection = parseLocations(is);
            } else {
                // Parse as a remote response, merged into the cached collection
                Object object = parse(is);
                is.close();
                collection = (LocationCollection) object;
            }

            is.close();
            // An empty read deletes the file so later loads do not keep reading it.
            if (collection == null) {
                // Nothing was read; remove the cached file
                FileUtils.deleteFile(path, null);
                return null;
            }
            return collection;
        } catch (IOException | JsonIOException | JsonSyntaxException ex) {
            try { is.close(); } catch (IOException closeEx) { }
            // If the file grew meanwhile, try again; otherwise delete it
            cachedLength = FileUtils.getFile(path, null).length();
            try {
                Thread.sleep(10);
            } catch (InterruptedException interruptedException) {
                // Restores the interrupt flag and gives up on this load.
                Thread.currentThread().interrupt();
                return null;
            }
            if (cachedLength < FileUtils.getFile(path, null).length()) {
                return loadFromDisk();
            }
            FileUtils.deleteFile(path, null);
        }
        return null;
    }

    @Override
    protected final void requestRemote(String url, boolean monitor, boolean fetchFileOnly) {
        parseRawBytes = false;
        super.requestRemote(url, monitor, fetchFileOnly);
    }

    @Override
    protected final void startLoading(final LoadCallback loadTarget) {
        load(fileName, loadTarget);
    }

    @Override
    protected final Object parse(InputStream is) throws IOException, JsonIOException, JsonSyntaxException {
        List<MPLocation> locations = (List<MPLocation>) MPJsonParser.parse(is, new LocationListTypeToken().getType());
        // When the stream yields no list, the cached collection comes back unchanged, which may be
        // null.
        LocationCollection out = getCachedObject();
        if (locations != null) {
            if (out != null) {
                out.update(locations);
            } else {
                out = new LocationCollection(locations);
            }
        }
        return out;
    }

    @Override
    protected final void resolveData(String url, boolean monitor, boolean fetchFileOnly) {
        parseRawBytes = true;
        super.resolveData(url, monitor, fetchFileOnly);
    }

    @Override
    protected final Object parseText(String json) throws IOException, JsonIOException, JsonSyntaxException {
        // Same merge as parse, for JSON already read into a string.
        List<MPLocation> responseObj = (List<MPLocation>) MPJsonParser.parse(json, new LocationListTypeToken().getType());
        LocationCollection out = getCachedObject();
        if (responseObj != null) {
            if (out != null) {
                out.update(responseObj);
            } else {
                out = new LocationCollection(responseObj);
            }
        }
        return out;
    }
}
