package com.quadarix.core;

/**
 * join appends to the given builder, so the builder also holds the joined path. For example,
 * "cache", "/", "tiles" gives "cache/tiles".
 */
public final class PathJoiner {

    /**
     * Appends a separator and a path part to the given builder
     * @param path StringBuilder object
     * @param separator string separator
     * @param part path part to append
     * @return final string
     */
    public static String join(StringBuilder path, String separator, String part) {
        path.append(separator);
        path.append(part);
        return path.toString();
    }
}
