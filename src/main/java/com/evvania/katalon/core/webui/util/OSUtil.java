/*
 * Identifies the host OS from the os.name property, which is read once at class load and
 * lower-cased with the root locale.
 */
package com.evvania.katalon.core.webui.util;

import java.util.Locale;

public class OSUtil {

    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }

    public static boolean isMac() {
        return OS_NAME.startsWith("mac");
    }
}
