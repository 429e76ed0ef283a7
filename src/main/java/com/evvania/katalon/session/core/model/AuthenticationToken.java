package com.evvania.katalon.session.core.model;

/**
 * Token that the sign-in server gives in exchange for an authorization code.
 */
public class AuthenticationToken {

    private String accessToken;

    private String refreshToken;

    public AuthenticationToken(String accessToken, String refreshToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
