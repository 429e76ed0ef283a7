package com.evvania.katalon.integration.analytics.entity;

/**
 * Token answer of the TestOps server, with the field names of its JSON.
 */
public class AnalyticsTokenInfo {

    private String access_token;

    private String refresh_token;

    public String getAccess_token() {
        return access_token;
    }
}
