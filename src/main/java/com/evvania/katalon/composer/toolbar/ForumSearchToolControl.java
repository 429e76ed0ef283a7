package com.evvania.katalon.composer.toolbar;

import org.eclipse.swt.program.Program;

/**
 * Opens the community forum in the system's browser.
 */
public class ForumSearchToolControl {

    public static final String FORUM_URL = "https://forum.vendor.example";

    public void execute() {
        Program.launch(FORUM_URL);
    }
}
