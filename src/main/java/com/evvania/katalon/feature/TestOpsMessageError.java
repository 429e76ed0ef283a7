package com.evvania.katalon.feature;

import com.evvania.katalon.testops.core.model.exception.AnalyticsApiException;

/**
 * Error answer of a TestOps request, as the start page reads it.
 */
public class TestOpsMessageError {

    private String message;

    private AnalyticsApiException exception;

    private boolean hasError;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setException(AnalyticsApiException exception) {
        this.exception = exception;
    }

    public void setHasError(boolean hasError) {
        this.hasError = hasError;
    }
}
