package com.quadarix.core;

/**
 * Endpoints of the live-data service: the MQTT broker the live updates arrive on and the REST
 * service that answers state requests. Both are settings, read from the system properties
 * quadarix.liveDataMqtt and quadarix.liveDataApi, and empty when those are unset.
 */
public final class MPSharedConfig {

    public static String liveDataMqtt = System.getProperty("quadarix.liveDataMqtt", "");

    public static String liveDataApi = System.getProperty("quadarix.liveDataApi", "");

    private MPSharedConfig() {
    }
}
