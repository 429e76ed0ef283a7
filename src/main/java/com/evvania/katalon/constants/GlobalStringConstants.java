package com.evvania.katalon.constants;

import java.io.File;

public class GlobalStringConstants {

    /**
     * The folder that new projects go into.
     */
    public static final String DEFAULT_PROJECT_LOCATION = System.getProperty("user.home") + File.separator
            + "Composer Projects";

    /**
     * The folder the licence file chooser opens in.
     */
    public static final String LICENSE_FOLDER = System.getProperty("user.home") + File.separator + ".composer";
}
