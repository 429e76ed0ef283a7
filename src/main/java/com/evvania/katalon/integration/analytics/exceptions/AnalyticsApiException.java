package com.evvania.katalon.integration.analytics.exceptions;

/**
 * The TestOps (analytics) server refused or failed a sign-in or token request.
 */
public class AnalyticsApiException extends Exception {

    private static final long serialVersionUID = 1L;

    public AnalyticsApiException(String message) {
        super(message);
    }

    public AnalyticsApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
