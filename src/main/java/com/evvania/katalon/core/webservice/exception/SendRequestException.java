/*
 * A checked failure of an HTTP GET, carrying either a status message or the underlying cause.
 */
package com.evvania.katalon.core.webservice.exception;

public class SendRequestException extends Exception {

    private static final long serialVersionUID = 1L;

    public SendRequestException(String message) {
        super(message);
    }

    public SendRequestException(Throwable cause) {
        super(cause);
    }
}
