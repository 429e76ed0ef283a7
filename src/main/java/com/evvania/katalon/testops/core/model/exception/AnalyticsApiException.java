package com.evvania.katalon.testops.core.model.exception;

/**
 * The TestOps server refused or failed a request.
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
