package com.evvania.katalon.composer.handlers;

import org.eclipse.swt.program.Program;

/**
 * Opens the user's plugins page of the plugin store in the system's browser.
 */
public class ManagePluginsHandler {

    public static final String MANAGE_PLUGINS_URL = SearchPluginsHandler.STORE_URL + "/manage/products";

    public void execute() {
        Program.launch(MANAGE_PLUGINS_URL);
    }
}
