/*
 * Writes errors, with their stack traces, to one SLF4J logger named after this class.
 */
package com.evvania.katalon.composer.components.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The UI's error log.
 */
public class LoggerSingleton {
    private static final Logger LOGGER = LoggerFactory.getLogger(LoggerSingleton.class);

    private LoggerSingleton() {
    }

    public static void logError(Throwable error) {
        // The throwable's own message becomes the log text.
        LOGGER.error(error.getMessage(), error);
    }

    public static void logError(Throwable error, String message) {
        LOGGER.error(message, error);
    }
}
