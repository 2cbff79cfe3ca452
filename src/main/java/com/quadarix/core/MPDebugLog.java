package com.quadarix.core;

import android.util.Log;

/**
 * SDK logging. Messages go to logcat under the caller's tag. Developer mode turns soft failures
 * into exceptions, and render-all makes the renderer skip collision handling; both are off unless
 * the system properties quadarix.developerMode / quadarix.renderAll are "true".
 */
public final class MPDebugLog {

    /**
     * Prefix of the SDK's error messages.
     */
    public static final String sGeneralTag = "QuadaRix: ";

    private static final boolean developerMode = Boolean.getBoolean("quadarix.developerMode");
    private static final boolean renderAll = Boolean.getBoolean("quadarix.renderAll");

    private MPDebugLog() {
    }

    public static boolean isDeveloperMode() {
        return developerMode;
    }

    public static boolean isRenderAll() {
        return renderAll;
    }

    public static void LogD(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void LogI(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void LogW(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void LogE(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    /**
     * Logs the message when the condition fails; in developer mode it also throws.
     */
    public static void Assert(boolean condition, String message) {
        if (!condition) {
            Log.e("Assert", sGeneralTag + message);
            if (developerMode) {
                throw new AssertionError(sGeneralTag + message);
            }
        }
    }
}
