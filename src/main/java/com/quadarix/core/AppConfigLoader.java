/*
 * Loads the app configuration through the AbstractCacheLoader hooks. startLoading hands load a
 * path built from cacheDir and keySuffix, and parse and parseText turn a stream or a string into
 * the configuration object. setInstanceId retargets the loader to another instance's cached file.
 */
package com.quadarix.core;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Stream and text parsing both use MPAppConfigTypeToken.
 */
final class AppConfigLoader extends AbstractCacheLoader {

    AppConfigLoader(WeakReference contextRef, String instanceId, String cacheDir) {
        super(contextRef, instanceId, cacheDir);

        this.useCompositeKey = true;
        this.errorCode = 1004;
        // The path is derived from cacheDir and keySuffix as they stand after the super
        // constructor, so any later change to keySuffix needs the path rebuilt.
        this.fileName = PathUtils.buildAppConfigPath(this.cacheDir, this.keySuffix);
    }

    @Override
    protected final void startLoading(LoadCallback listener) {
        load(fileName, listener);
    }

    @Override
    protected final Object parse(InputStream stream) throws IOException, JsonIOException, JsonSyntaxException {
        return MPJsonParser.parse(stream, new MPAppConfigTypeToken().getType());
    }

    @Override
    protected final Object parseText(String text) throws IOException, JsonIOException, JsonSyntaxException {
        return MPJsonParser.parse(text, new MPAppConfigTypeToken().getType());
    }

    /**
     * Rebuilds fileName together with keySuffix. Changing only the suffix would leave startLoading
     * reading the previous instance's file.
     */
    protected final void setInstanceId(String instanceId) {
        this.keySuffix = instanceId;
        this.fileName = PathUtils.buildAppConfigPath(this.cacheDir, this.keySuffix);
    }

}
