package com.quadarix.core;

import android.util.Range;

import java.util.regex.Pattern;

/**
 * Patterns and ranges shared across the SDK.
 */
final class MPConstants {

    /**
     * The placeholders a display rule label may hold, as in the default label "{{name}}".
     */
    static final Pattern NAME_PATTERN = Pattern.compile("\\{\\{name\\}\\}", Pattern.CASE_INSENSITIVE);
    static final Pattern EXTERNAL_ID_PATTERN = Pattern.compile("\\{\\{externalId\\}\\}", Pattern.CASE_INSENSITIVE);
    static final Pattern NAME_PLACEHOLDER = NAME_PATTERN;
    static final Pattern EXTERNAL_ID_PLACEHOLDER = EXTERNAL_ID_PATTERN;
    static final Pattern LABEL_NAME_PATTERN = NAME_PATTERN;
    static final Pattern LABEL_EXTERNAL_ID_PATTERN = EXTERNAL_ID_PATTERN;

    static final Pattern URL_PATTERN = Pattern.compile("^https?://.+", Pattern.CASE_INSENSITIVE);

    /**
     * URLs of the image service, which can scale images. Its address is a setting, the system
     * property quadarix.imageServiceUrl; unset, no URL matches.
     */
    static final Pattern IMAGE_ENDPOINT = Pattern.compile(
            System.getProperty("quadarix.imageServiceUrl", "").isEmpty() ? "(?!)" : Pattern.quote(System.getProperty("quadarix.imageServiceUrl")) + ".*");

    /**
     * Highway types of ordinary walkable ways.
     */
    static final Pattern HIGHWAY_PATTERN = Pattern.compile("residential|service|unclassified|footway", Pattern.CASE_INSENSITIVE);

    /**
     * The z-index range the SDK's tile layers are stacked in.
     */
    static final Range<Integer> ZINDEX_RANGE_FOR_QUADARIX_TILE_LAYERS = new Range<>(0, 100);

    private MPConstants() {
    }
}
