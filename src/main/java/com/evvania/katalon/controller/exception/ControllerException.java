package com.evvania.katalon.controller.exception;

/**
 * An entity could not be found, read or written.
 */
public class ControllerException extends Exception {

    private static final long serialVersionUID = 1L;

    public ControllerException(String message) {
        super(message);
    }

    public ControllerException(Throwable cause) {
        super(cause);
    }
}
