package com.evvania.katalon.application.utils;

import org.osgi.framework.FrameworkUtil;

public class VersionUtil {

    /**
     * The running program's version; its build number is the bundle version's qualifier when that is a number
     * (e.g. 1.0.0.123), else 0.
     */
    public static Version getCurrentVersion() {
        String qualifier = FrameworkUtil.getBundle(VersionUtil.class).getVersion().getQualifier();
        int buildNumber = qualifier.matches("\\d{1,9}") ? Integer.parseInt(qualifier) : 0;
        return new Version(buildNumber);
    }
}
