package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The routing service's answer: a status ("OK" on success), the routes, and a message when it
 * failed.
 */
final class MPRouteResult {

    @SerializedName("status")
    private String status;

    @SerializedName("routes")
    private List<MPRoute> routes;

    @SerializedName("error_message")
    String errorMessage;

    final String getStatus() {
        return status;
    }

    final List<MPRoute> getRoutes() {
        return routes;
    }
}
