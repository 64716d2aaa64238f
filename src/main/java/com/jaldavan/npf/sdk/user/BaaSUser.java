package com.jaldavan.npf.sdk.user;

/**
 * This class represents the user of the SDK's server that a sign-in returned.
 */
public class BaaSUser {

    /**
     * The token that authorizes the user's requests
     */
    private final String accessToken;

    public BaaSUser(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
