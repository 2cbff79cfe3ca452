package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * The app configuration of the solution: free app settings and the logging configuration.
 */
public class MPAppConfig {

    @SerializedName("appSettings")
    private HashMap<String, String> appSettings;

    @SerializedName("loggingConfig")
    private LoggingConfig loggingConfig;

    public HashMap<String, String> getAppSettings() {
        return appSettings;
    }

    final LoggingConfig getLoggingConfig() {
        return loggingConfig;
    }
}
