/*
 * Carries the HTTP status of an error answer alongside its message, which ApacheHttpClient fills
 * with the answer body, so callers can tell, for example, a 401 from a 404.
 */
package com.evvania.katalon.network.core.model.exception;

/**
 * The server answered with an error status.
 */
public class ResponseErrorException extends HttpException {

    private static final long serialVersionUID = 1L;

    private final int statusCode;

    public ResponseErrorException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
