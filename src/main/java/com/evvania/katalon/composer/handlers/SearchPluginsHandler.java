package com.evvania.katalon.composer.handlers;

import org.eclipse.swt.program.Program;

/**
 * Opens the plugin store in the system's browser.
 */
public class SearchPluginsHandler {

    public static final String STORE_URL = "https://store.vendor.example";

    public void execute() {
        Program.launch(STORE_URL);
    }
}
