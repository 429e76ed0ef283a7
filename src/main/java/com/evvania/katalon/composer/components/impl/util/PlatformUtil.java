package com.evvania.katalon.composer.components.impl.util;

import org.apache.commons.lang3.SystemUtils;

/**
 * Facts about the operating system the program runs on.
 */
public class PlatformUtil {

    private static final int SONOMA_MAJOR_VERSION = 14;

    private PlatformUtil() {
    }

    /**
     * Whether this is macOS 14 (Sonoma) or later, where translucent shells are drawn opaque.
     */
    public static boolean isSonomaOrLater() {
        if (!SystemUtils.IS_OS_MAC) {
            return false;
        }
        String version = System.getProperty("os.version", "0");
        try {
            return Integer.parseInt(version.split("\\.")[0]) >= SONOMA_MAJOR_VERSION;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
