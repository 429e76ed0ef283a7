package com.evvania.katalon.session.core.model.exception;

/**
 * A sign-in or licence server refused or failed a request. The text after the first colon of the
 * message is what the user is shown.
 */
public class SessionException extends Exception {

    private static final long serialVersionUID = 1L;

    public SessionException(String message) {
        super(message);
    }

    public SessionException(String message, Throwable cause) {
        super(message, cause);
    }
}
