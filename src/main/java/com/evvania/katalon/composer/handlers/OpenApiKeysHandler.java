package com.evvania.katalon.composer.handlers;

import org.eclipse.swt.program.Program;

/**
 * Opens the user's API keys page of TestOps in the system's browser.
 */
public class OpenApiKeysHandler {

    public static final String API_KEYS_PATH = "/user/apikey";

    public void execute() {
        ViewDashboardHandler.getTestOpsUrl()
                .map(url -> url.replaceAll("/+$", "") + API_KEYS_PATH)
                .ifPresent(Program::launch);
    }
}
