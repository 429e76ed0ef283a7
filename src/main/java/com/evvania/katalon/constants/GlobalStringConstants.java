package com.evvania.katalon.constants;

import java.io.File;

public class GlobalStringConstants {

    /**
     * The folder that new projects go into.
     */
    public static final String DEFAULT_PROJECT_LOCATION = System.getProperty("user.home") + File.separator
            + "Composer Projects";
}
