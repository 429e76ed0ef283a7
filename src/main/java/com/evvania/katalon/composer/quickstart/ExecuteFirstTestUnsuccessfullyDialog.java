package com.evvania.katalon.composer.quickstart;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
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
        Label message = new Label(container, SWT.WRAP);
        message.setText("Your first test case failed. Check the log in the console, then follow the tutorials to troubleshoot it.");
        GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        data.widthHint = 420;
        message.setLayoutData(data);
    }

    @Override
    protected void createButtons(Composite parent) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText("OK");
        button.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
        button.addListener(SWT.Selection, event -> okPressed());
    }

    @Override
    protected boolean isClosable() {
        return true;
    }
}
