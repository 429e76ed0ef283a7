/*
 * Tells the user that the first test case run passed, with a fixed title, one message and a single
 * OK button, all handed to the base quick-start dialog through its overrides.
 */
package com.evvania.katalon.composer.quickstart;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Shown after the first run of a test case that passed.
 */
public class ExecuteFirstTestSuccessfullyDialog extends BaseQuickStartDialog {

    public ExecuteFirstTestSuccessfullyDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    public String getDialogTitle() {
        return "Congratulations, your first test passed";
    }

    @Override
    protected void createContent(Composite container) {
        // Passes the same third argument, 420, as the failure dialog and the recording tip.
        createMessage(container,
                "Your first test case ran successfully. Continue with the tutorials to learn more.", 420);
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
