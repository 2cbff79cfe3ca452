/*
 * Parses and formats HTTP-style date strings with shared static SimpleDateFormat instances kept in
 * a LinkedHashMap. parseHttpDate tries the patterns in insertion order: RFC, ISO8601, UTC, then
 * YMD. The first one that parses wins. The formatting methods set a time zone on the same shared
 * instances before each use, so those settings stay on the instance for later callers.
 */
package com.quadarix.core;

import android.os.Build;

import java.util.TimeZone;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

final class HttpDateUtils {

    private static final LinkedHashMap<String, SimpleDateFormat> formats;

    static {
        formats = new LinkedHashMap<>(4);
        formats.put("RFC", new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.UK));

        // Before API level N, Android's SimpleDateFormat lacks the X pattern letter, so Z is used
        // instead. Z writes offsets as +0000 rather than +00:00.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            formats.put("ISO8601", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.UK));
        } else {
            formats.put("ISO8601", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.UK));
        }
        formats.put("UTC", new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss.SSS z", Locale.UK));
        formats.put("YMD", new SimpleDateFormat("yyyy-MM-dd", Locale.UK));
    }

    private static SimpleDateFormat sharedFormat;

    static Date parseHttpDate(String s) {
        if (s == null) {
            return null;
        }
        for (String key : formats.keySet()) {
            try {
                final DateFormat format = formats.get(key);
                // The zone is set before parsing, so a string with no zone, such as a bare
                // year-month-day, is read as GMT.
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                return format.parse(s);
            } catch (NumberFormatException | ParseException | ArrayIndexOutOfBoundsException ignored) {
                //try other parsing format
            }
        }
        return null;
    }

    static String formatIso8601(Date date) {
        final DateFormat format = formats.get("ISO8601");

        if (format == null) {
            return null;
        }
        // setLenient(false) persists on the shared ISO8601 instance, so later parseHttpDate
        // attempts with that pattern are strict as well.
        format.setLenient(false);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    static String formatRfc(long timestamp) {
        // sharedFormat only holds the format most recently used by these two methods.
        sharedFormat = formats.get("RFC");
        sharedFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sharedFormat.format(new Date(timestamp));
    }

    static String currentIso8601() {
        final long mills = System.currentTimeMillis();

        final Date date = new Date(mills);
        sharedFormat = formats.get("ISO8601");
        sharedFormat.setTimeZone(TimeZone.getTimeZone("GMT")); //GMT == UTC
        // DateFormat.format(Object) accepts a Number as milliseconds, so passing the long gives
        // the same result as passing the Date.
        return sharedFormat.format(date.getTime());
    }

}
