/*
 * Loads the derived-geometry list through the AbstractCacheLoader hooks. startLoading passes a
 * path derived from cacheDir to load. Both parse paths read a JSON list of MPDerivedGeometry and
 * wrap it in a DerivedGeometryIndex.
 */
package com.quadarix.core;

import android.content.Context;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;

final class DerivedGeometryLoader extends AbstractCacheLoader {

    DerivedGeometryLoader(WeakReference<Context> contextRef, String appKey) {
        // appKey goes to the base class as the instance id, and cacheDir stays null. The path
        // below is built from whatever cacheDir the base class holds after this call.
        super(contextRef, appKey, null);

        this.useCompositeKey = true;
        this.errorCode = 1044;
        this.fileName = PathUtils.buildDerivedGeometryPath(this.cacheDir);
    }

    @Override
    protected final void startLoading(LoadCallback listener) {
        load(fileName, listener);
    }

    @Override
    protected final Object parse(InputStream stream) throws IOException, JsonIOException, JsonSyntaxException
    {
        List<MPDerivedGeometry> geometryList = MPJsonParser.parse(stream, new DerivedGeometryListTypeToken().getType());
        // Callers receive the index built from the list, never the raw list. The stream and text
        // paths both return this same type.
        return new DerivedGeometryIndex(geometryList);
    }

    @Override
    protected final Object parseText(String text) throws IOException, JsonIOException, JsonSyntaxException
    {
        List<MPDerivedGeometry> geometryList = MPJsonParser.parse(text, new DerivedGeometryListTypeToken().getType());
        return new DerivedGeometryIndex(geometryList);
    }

}
