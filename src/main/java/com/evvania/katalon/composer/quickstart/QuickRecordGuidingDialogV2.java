package com.evvania.katalon.composer.quickstart;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * A tip shown while the user records: a title and a description, closed with "Got it".
 */
public class QuickRecordGuidingDialogV2 extends BaseQuickStartDialog {

    private final String title;

    private final String description;

    public QuickRecordGuidingDialogV2(Shell parentShell, String title, String description) {
        super(parentShell);
        this.title = title;
        this.description = description;
    }

    @Override
    public String getDialogTitle() {
        return title;
    }

    @Override
    protected void createContent(Composite container) {
        Label message = new Label(container, SWT.WRAP);
        message.setText(description);
        GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        data.widthHint = 420;
        message.setLayoutData(data);
    }

    @Override
    protected void createButtons(Composite parent) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText("Got it");
        button.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
        button.addListener(SWT.Selection, event -> okPressed());
    }

    @Override
    protected boolean isClosable() {
        return true;
    }
}
