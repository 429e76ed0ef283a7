/*
 * Tells the user that the first test case run failed, with a fixed title, a message that points to
 * the console log and the tutorials, and a single OK button, all handed to the base quick-start
 * dialog.
 */
package com.evvania.katalon.composer.quickstart;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Shown after the first run of a test case that failed.
 */
public class ExecuteFirstTestUnsuccessfullyDialog extends BaseQuickStartDialog {

    public ExecuteFirstTestUnsuccessfullyDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    public String getDialogTitle() {
        return "Your first test did not pass";
    }

    @Override
    protected void createContent(Composite container) {
        // The message is built from concatenated literals, which join into one continuous text.
        createMessage(container,
                "Your first test case failed. Check the log in the console, then follow the tutorials to "
                        + "troubleshoot it.",
                420);
    }

    @Override
    protected void createButtons(Composite parent) {
        createOkButton(parent, "OK");
    }

    @Override
    protected boolean isClosable() {
        return true;
    }
}
