package com.quadarix.core;

/**
 * Sets up the SDK's file storage when a part of the SDK needs it before QuadaRix has.
 */
final class SdkInitializer {

    /**
     * 1 once initialize has run, else 0.
     */
    static int status;

    private SdkInitializer() {
    }

    static boolean isInitialized() {
        return status == 1;
    }

    /**
     * FileUtils keeps the directories of its first initialization, so this is harmless after
     * QuadaRix has set them up.
     */
    static void initialize() {
        FileUtils.initialize(QuadaRix.getAppContext());
        status = 1;
    }
}
