package com.evvania.katalon.application.utils;

/**
 * Where single sign-on opens its page: the system's browser, or a browser inside the program.
 */
public enum BrowserLaunchMode {
    SYSTEM, EMBEDDED
}
