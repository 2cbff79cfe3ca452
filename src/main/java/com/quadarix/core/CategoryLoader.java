package com.quadarix.core;

import android.content.Context;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Loader for a list of categories.
 */
final class CategoryLoader extends AbstractCacheLoader {

    //=============================================================================================
    // Constructors

    CategoryLoader(WeakReference<Context> contextRef, String language, String providerId) {
        super(contextRef, language, providerId);
        // The cache file name includes keySuffix, so each source key gets its own file.
        useCompositeKey = true;
        errorCode = 1012;
        // Depends on cacheDir and keySuffix, so it must come after the super constructor.
        fileName = PathUtils.buildKeyedFileName(cacheDir, keySuffix);
    }

    //=============================================================================================
    // Abstract implementation

    @Override
    protected final void startLoading(LoadCallback target)
    {
        load(fileName, target);
    }

    //=============================================================================================
    // AbstractCacheLoader implementation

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
        ArrayList<MPCategory> gsonList = (ArrayList<MPCategory>) MPJsonParser.parse(input, new CategoryListTypeToken().getType());
        // A null parse result gives null, not an empty collection.
        return (gsonList != null) ? new MPCategoryCollection(gsonList) : null;
    }

    protected final void setSourceKey(String key)
    {
        keySuffix = key;
        // fileName must be rebuilt whenever keySuffix changes, or loads would read the previous
        // key's file.
        fileName = PathUtils.buildKeyedFileName(cacheDir, keySuffix);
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
        // Same element type as parse(), but this path uses a separate token class.
        final ArrayList<MPCategory> gsonList = (ArrayList<MPCategory>) MPJsonParser.parse(json, new CategoryListTypeToken().getType());
        return (gsonList != null) ? new MPCategoryCollection(gsonList) : null;
    }

}
