package com.evvania.katalon.application.utils;

import com.evvania.katalon.core.model.RunningMode;
import com.evvania.katalon.core.util.ApplicationRunningMode;

public class ProcessUtil {

    /**
     * The runtime engine (KRE) is this program run in console mode.
     */
    public static boolean isKRE() {
        return ApplicationRunningMode.get() == RunningMode.CONSOLE;
    }
}
