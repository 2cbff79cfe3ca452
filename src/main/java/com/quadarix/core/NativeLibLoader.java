/*
 * Loads the native "micommon" library and records a successful load in a static map that isLoaded
 * checks, so it is loaded at most once. A failure is logged rather than thrown and leaves the
 * library unrecorded, so a later load call tries again.
 */
package com.quadarix.core;

import android.util.Log;

import java.util.HashMap;

final class NativeLibLoader {
    private static HashMap<String, Boolean> loadedLibraries;

    static boolean isLoaded() {
        return loadedLibraries != null && loadedLibraries.get("micommon") != null;
    }

    static void load() {
        if (loadedLibraries == null) {
            loadedLibraries = new HashMap<>(1);
        }

        try {
            if (!loadedLibraries.containsKey("micommon")){
                System.loadLibrary("micommon");
                loadedLibraries.put("micommon", true);
            }
        }
        catch (UnsatisfiedLinkError | SecurityException | NullPointerException ex){
            Log.w("SharedLibraryLoader", "Didn't load the native lib: " + ex.getMessage());
        }
    }
}
