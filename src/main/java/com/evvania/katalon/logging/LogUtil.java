/*
 * Writes through one SLF4J logger named after the program's root package, so settings for that
 * logger name apply to every method here. logError(Throwable) logs the message together with the
 * stack trace.
 */
package com.evvania.katalon.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The program's log (logback, configured by {@link LogConfigurator}).
 */
public class LogUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger("com.evvania.katalon");

    public static void logError(Throwable error) {
        LOGGER.error(error.getMessage(), error);
    }

    public static void logError(String message) {
        LOGGER.error(message);
    }

    public static void logInfo(String message) {
        LOGGER.info(message);
    }
}
