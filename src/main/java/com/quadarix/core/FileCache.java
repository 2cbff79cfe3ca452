package com.quadarix.core;

import java.util.Locale;

/**
 * The files of one offline data set, kept in a data subdirectory named after the data set id, and
 * the names cached files get from their URLs.
 */
final class FileCache {

    private final String directory;

    FileCache(String dataSetId) {
        this.directory = dataSetId;
    }

    /**
     * The data set's directory, relative to the SDK's data directory.
     */
    final String getDirectory() {
        return directory;
    }

    final String getPath() {
        return FileUtils.getDataSubdir(directory).getAbsolutePath();
    }

    /**
     * The cache name of a URL: every character other than a letter or digit becomes '_', so the
     * extension ends up after the last '_' (".../floor.PNG" gives "..._floor_PNG").
     */
    static String toCacheName(String url) {
        return url.replaceAll("[^A-Za-z0-9]", "_");
    }

    /**
     * The file name of a URL: its last path segment, query included.
     */
    static String toFileName(String url) {
        String name = url;
        int query = name.indexOf('?');
        int slash = name.lastIndexOf('/', query >= 0 ? query : name.length());
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        return name.isEmpty() ? toCacheName(url).toLowerCase(Locale.ROOT) : name;
    }
}
