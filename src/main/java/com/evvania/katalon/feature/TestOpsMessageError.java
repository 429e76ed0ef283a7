package com.evvania.katalon.feature;

/**
 * Error answer of a TestOps request, as the start page reads it.
 */
public class TestOpsMessageError {

    private String message;

    /** Kept out of the JSON answer: Gson cannot read an exception's JDK fields. */
    private transient Exception exception;

    private boolean hasError;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public void setHasError(boolean hasError) {
        this.hasError = hasError;
    }
}
