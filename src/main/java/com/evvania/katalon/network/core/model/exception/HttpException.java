package com.evvania.katalon.network.core.model.exception;

/**
 * A request could not be made or was not answered as expected.
 */
public class HttpException extends Exception {

    private static final long serialVersionUID = 1L;

    public HttpException(String message) {
        super(message);
    }

    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
