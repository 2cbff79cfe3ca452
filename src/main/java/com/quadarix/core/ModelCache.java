/*
 * Holds concurrent maps for loaded and pending models, a set of failed models and a model3d cache
 * directory. The private constructor allows creation only from inside the class.
 */
package com.quadarix.core;

import java.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.util.HashSet;

final class ModelCache {

    private final ConcurrentHashMap loadedModels = new ConcurrentHashMap();
    private final ConcurrentHashMap pendingModels = new ConcurrentHashMap();
    private final HashSet failedModels = new HashSet();
    private final File modelDir = FileUtils.getCacheSubdir("model3d");

    private ModelCache() { }

}
