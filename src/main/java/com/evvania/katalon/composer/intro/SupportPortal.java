package com.evvania.katalon.composer.intro;

import org.eclipse.swt.program.Program;

/**
 * Opens the support portal of paying customers in the system's browser.
 */
public class SupportPortal {

    public static final String SUPPORT_PORTAL_URL = "https://support.vendor.example";

    public void execute() {
        Program.launch(SUPPORT_PORTAL_URL);
    }
}
