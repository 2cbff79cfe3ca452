package com.quadarix.core;

import android.content.Context;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Loads and parses an MPSolution.
 */
final class SolutionLoader extends AbstractCacheLoader {

    //=============================================================================================
    // Constructors

    SolutionLoader(WeakReference<Context> contextRef, String solutionId) {
        super(contextRef, solutionId, null);
        // No composite key, so the file name depends only on cacheDir.
        useCompositeKey = false;
        errorCode = 1002;
        fileName = PathUtils.buildFileName(cacheDir);
    }

    //=============================================================================================
    // AbstractCacheLoader implementation

    /**
     * Loads the file named by fileName into the given target.
     */
    @Override
    protected final void startLoading(LoadCallback target)
    {
        load(fileName, target);
    }

    /**
     * Implemented by subclasses to parse the contents of cache response files
     *
     * @param input The input stream with the content to parse.
     * @return An object parsed from input.
     * @throws IOException if some IOException occurs
     */
    @Override
    protected final Object parse(InputStream input) throws JsonIOException, JsonSyntaxException, IOException
    {
        MPSolution solution = (MPSolution) MPJsonParser.parse(input, new SolutionStringTypeToken().getType());
        // The id is overwritten with cacheDir, so it matches the cache directory rather than the
        // JSON.
        if (solution != null) solution.setId(cacheDir);
        return solution;
    }

    /**
     * url is ignored. The name depends only on cacheDir.
     */
    protected final void refreshUrl(String url)
    {
        // The file name does not depend on url, so only fileName is rebuilt.
        fileName = PathUtils.buildFileName(cacheDir);
    }

    /**
     * Method to parse the network results
     *
     * @param json The content received from the service, serialized as a JSON string.
     * @return Returns a new instance of {@link Object}
     * @throws IOException            if some IOException occurs
     */
    @Override
    protected final Object parseText(String json) throws IOException, JsonIOException, JsonSyntaxException
    {
        MPSolution solution = (MPSolution) MPJsonParser.parse(json, new SolutionStringTypeToken().getType());
        // Same id rule as the stream path.
        if (solution != null) solution.setId(cacheDir);
        return solution;
    }

}
