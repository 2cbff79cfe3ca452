/*
 * Cache loader that reads route layer JSON, from a cached file or from text, parses it into
 * RouteLayer objects and wraps them in a RouteObstacleFinder. The cache file name follows
 * keySuffix, so changing the source recomputes it.
 */
package com.quadarix.core;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

final class RouteLayerLoader extends AbstractCacheLoader {

    RouteLayerLoader(WeakReference reference, String urlFmt, String params) {
        super(reference, urlFmt, params);
        this.useCompositeKey = false;
        errorCode = 1042;
        // Built from the cacheDir and keySuffix that the base constructor sets.
        fileName = PathUtils.buildCacheFileName(cacheDir, keySuffix);
    }

    @Override
    protected final void startLoading(LoadCallback loadTarget) {
        load(fileName, loadTarget);
    }

    @Override
    protected final Object parse(InputStream in) throws IOException, JsonIOException, JsonSyntaxException {
        RouteLayer[] routeLayers = (RouteLayer[]) MPJsonParser.parse(in, new RouteLayersTypeToken().getType());
        // A null parse result yields null rather than a finder.
        return (routeLayers != null) ? new RouteObstacleFinder(routeLayers) : null;
    }

    /**
     * Recomputes the file name, so the next startLoading reads the file for this source.
     */
    protected final void setSource(String source) {
        this.keySuffix = source;
        fileName = PathUtils.buildCacheFileName(cacheDir, keySuffix);
    }

    @Override
    protected final Object parseText(String jsonResult) throws IOException, JsonIOException, JsonSyntaxException {
        RouteLayer[] routeLayers = (RouteLayer[]) MPJsonParser.parse(jsonResult, new RouteLayersTypeToken().getType());
        return (routeLayers != null) ? new RouteObstacleFinder(routeLayers) : null;
    }

}
