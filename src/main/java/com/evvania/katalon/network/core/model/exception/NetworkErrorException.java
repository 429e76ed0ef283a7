package com.evvania.katalon.network.core.model.exception;

/**
 * The server could not be reached.
 */
public class NetworkErrorException extends HttpException {

    private static final long serialVersionUID = 1L;

    public NetworkErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
