/*
 * Gson-mapped gateway description: backend URLs, authentication settings and a session token.
 * BackendSelector replaces backendUrls with a latency-sorted copy through setBackendUrls.
 * getPrimaryUrl then returns the first entry, and toAuthDetails repackages the auth fields for
 * callers.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;

final class Gateway {

    @SerializedName("authIssuer")
    private String authIssuer;

    @SerializedName("authRequired")
    private boolean authRequired;

    @SerializedName("authClients")
    private List<Object> authClients;

    @SerializedName("backendUrls")
    private String[] backendUrls;

    @SerializedName("sessionToken")
    private String sessionToken;

    final String[] getBackendUrls() {
        return backendUrls;
    }

    final String getPrimaryUrl() {
        // Requires at least one URL. A null array throws NullPointerException, and an empty array
        // throws ArrayIndexOutOfBoundsException.
        return backendUrls[0];
    }

    /**
     * Builds a new MPAuthDetails on every call from the issuer, the required flag and the client
     * list.
     */
    final MPAuthDetails toAuthDetails() {
        MPAuthDetails auth = new MPAuthDetails();
        auth.setAuthClients(authClients);
        auth.setAuthIssuer(authIssuer);
        auth.setAuthRequired(authRequired);
        return auth;
    }

    final String getSessionToken() {
        return sessionToken;
    }

    @Override
    public final String toString() {
        // Only the URLs and the session token appear here. The auth fields are left out.
        return new StringBuilder("MPGateway{mBackendUrls=")
                .append(Arrays.toString(backendUrls))
                .append(", mSessionToken='")
                .append(sessionToken).append('\'')
                .append('}')
                .toString();
    }

    final void setBackendUrls(String[] backendUrls) {
        this.backendUrls = backendUrls;
    }

}
