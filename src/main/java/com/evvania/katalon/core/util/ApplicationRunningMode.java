package com.evvania.katalon.core.util;

import com.evvania.katalon.core.model.RunningMode;

/**
 * The running mode comes from the {@code runMode} system property ({@code -DrunMode=console} for the
 * console runtime engine); the user interface is the default.
 */
public class ApplicationRunningMode {

    public static final String RUN_MODE_PROPERTY = "runMode";

    public static RunningMode get() {
        String runMode = System.getProperty(RUN_MODE_PROPERTY, "");
        return RunningMode.CONSOLE.name().equalsIgnoreCase(runMode) ? RunningMode.CONSOLE : RunningMode.GUI;
    }
}
