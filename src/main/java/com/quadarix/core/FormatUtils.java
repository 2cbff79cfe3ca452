/*
 * Static helpers for ids, fixed-format coordinate strings, hex colours and a screen-size check.
 */
package com.quadarix.core;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Collection;
import java.util.Locale;

/**
 * FormatUtils offers convenience methods for formatting.
 * <p>
 */
final class FormatUtils {

    static int counter = 0;

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
    /**
     * Returns a unique id string
     * @return An unique Id string.
     */
    static String generateId() {
        // Gives 24 uppercase hex digits from nanoTime, zero-padded: 255 becomes twenty-two zeros
        // followed by FF.
        return String.format("%024X", System.nanoTime());
    }

    public static String formatCoordinate(double value) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the device locale, with eight
        // decimals.
        return String.format(Locale.ROOT, "%.8f", value);
    }

    public static String formatLatLng(double lat, double lng) {
        return String.format(Locale.ROOT, "%.8f,%.8f", lat, lng);
    }

    public static String formatLatLngWithIndex(double lat, double lng, int index) {
        return String.format(Locale.ROOT, "%.8f,%.8f,%d", lat, lng, index);
    }
    static boolean isLargeScreen(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // Compares the masked size class, so both large and xlarge screens count.
        return (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    static String toHexColor(int color) {
        // Drops the alpha byte: 0x80FF0000 gives #FF0000.
        return String.format("#%06X", (0xFFFFFF & color));
    }

}
