package com.quadarix.core;

/**
 * Endpoints of the live-data service: the MQTT broker the live updates arrive on and the REST
 * service that answers state requests. Both are settings, read at each use from the system
 * properties quadarix.liveDataMqtt and quadarix.liveDataApi, and empty when those are unset.
 */
public final class MPSharedConfig {

    public static String liveDataMqtt() {
        return System.getProperty("quadarix.liveDataMqtt", "");
    }

    public static String liveDataApi() {
        return System.getProperty("quadarix.liveDataApi", "");
    }

    /**
     * The server that answers the SDK's HTTP requests in place of the hosts their URLs name (the
     * gateway, sync, routing and image hosts), keeping path and query: the system property
     * quadarix.apiUrl, e.g. http://localhost:8090, read at each request; unset, requests go to the
     * hosts named.
     */
    public static String apiUrl() {
        return System.getProperty("quadarix.apiUrl", "");
    }

    private MPSharedConfig() {
    }
}
