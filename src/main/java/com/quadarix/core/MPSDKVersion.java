package com.quadarix.core;

/**
 * The SDK's version, as sent in the QuadaRix-SDK-Version request header, and its version code.
 */
final class MPSDKVersion {

    private static final String SDK_VERSION = "4.1.10";
    private static final int SDK_VERSION_CODE = 40110;

    private MPSDKVersion() {
    }

    static String getSDKVersion() {
        return SDK_VERSION;
    }

    static int getSDKVersionCode() {
        return SDK_VERSION_CODE;
    }
}
