package com.quadarix.core;

/**
 * The solution's IndoorAtlas positioning settings ("indooratlas3" in its position provider
 * configs).
 */
public class MPIndoorAtlasConfig {
}
