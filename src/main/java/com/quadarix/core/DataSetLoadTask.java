/*
 * Loads a solution's data set from the cache through the AbstractCacheLoader base, which supplies
 * load, cacheDir and the callback flow. The constructor picks the file name and settings,
 * startLoading hands that file to load, and both parse overrides turn stream or text JSON into the
 * same DataSetTypeToken type.
 */
package com.quadarix.core;

import android.content.Context;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * @see AbstractCacheLoader
 */
final class DataSetLoadTask extends AbstractCacheLoader {

    DataSetLoadTask(final WeakReference<Context> quadaRix, final String solutionId) {
        super(quadaRix, solutionId, null);
        this.useCompositeKey = true;
        this.errorCode = 11;
        // cacheDir is read here, so the superclass constructor must already have set it when this
        // line runs.
        this.fileName = PathUtils.getDataSetFileName(this.cacheDir, solutionId);
    }

    @Override
    protected final void startLoading(final LoadCallback loadTarget) {
        load(fileName, loadTarget);
    }

    @Override
    protected final  Object parse(final InputStream stream) throws IOException, JsonIOException, JsonSyntaxException {
        return MPJsonParser.parse(stream, new DataSetTypeToken().getType());
    }

    @Override
    protected final Object parseText(final String source) throws IOException, JsonIOException, JsonSyntaxException {
        // Text input goes through DataSetTypeToken, which resolves to MPDataSet.
        return MPJsonParser.parse(source, new DataSetTypeToken().getType());
    }
}
