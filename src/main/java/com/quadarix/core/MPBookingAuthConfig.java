package com.quadarix.core;

/**
 * The user's access token and tenant id for the booking provider, sent with booking requests.
 */
public class MPBookingAuthConfig {

    private final String accessToken;
    private final String providerTenantId;

    public MPBookingAuthConfig(String accessToken, String providerTenantId) {
        this.accessToken = accessToken;
        this.providerTenantId = providerTenantId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getProviderTenantId() {
        return providerTenantId;
    }
}
