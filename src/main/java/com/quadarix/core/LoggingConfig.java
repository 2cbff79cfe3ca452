/*
 * Gson-mapped logging settings with one flag, eventLoggingEnabled, which stays false until it is
 * set or deserialized.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

final class LoggingConfig {

    @SerializedName("eventLoggingEnabled")
    private boolean eventLoggingEnabled;

    final boolean isEventLoggingEnabled() {
        return eventLoggingEnabled;
    }

    final void setEventLoggingEnabled(boolean value) {
        eventLoggingEnabled = value;
    }

}
