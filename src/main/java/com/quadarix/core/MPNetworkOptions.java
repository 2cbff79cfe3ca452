/*
 * Holds two fixed timeouts, connect and read, that can only be made through Builder. Builder
 * starts both at 60000 ms and copies its current values into a new instance on each build, so one
 * builder can produce several different option sets.
 */
package com.quadarix.core;

/**
 * Timeouts for the SDK's network requests, in milliseconds.
 */
public class MPNetworkOptions {

    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;

    /**
     * Private, so instances come only from Builder.build(). No range check is made, so zero or
     * negative timeouts pass through unchanged.
     */
    private MPNetworkOptions(int connectTimeoutMillis, int readTimeoutMillis) {
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
    }

    public int getConnectTimeoutMillis() {
        return connectTimeoutMillis;
    }

    public int getReadTimeoutMillis() {
        return readTimeoutMillis;
    }

    /**
     * Unset timeouts are 60 seconds, the SDK's default.
     */
    public static class Builder {
        private int connectTimeout = 60000;
        private int readTimeout = 60000;

        public Builder setConnectionTimeout(int millis) {
            this.connectTimeout = millis;
            return this;
        }

        public Builder setReadTimeout(int millis) {
            this.readTimeout = millis;
            return this;
        }

        public MPNetworkOptions build() {
            return new MPNetworkOptions(connectTimeout, readTimeout);
        }
    }
}
