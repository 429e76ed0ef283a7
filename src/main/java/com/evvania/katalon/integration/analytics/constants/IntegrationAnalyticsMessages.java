package com.evvania.katalon.integration.analytics.constants;

/**
 * Messages of the TestOps integration.
 */
public class IntegrationAnalyticsMessages {

    /**
     * {0}: the reason the server gave.
     */
    public static final String MSG_ERROR_WITH_REASON = "An error occurred while connecting to TestOps. Reason: {0}";

    private IntegrationAnalyticsMessages() {
    }
}
