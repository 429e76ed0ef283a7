/*
 * Shows a title and a description supplied by the caller as a closable tip with one "Got it"
 * button. Both strings are fixed when the dialog is built and are handed to the base dialog
 * through getDialogTitle and createContent.
 */
package com.evvania.katalon.composer.quickstart;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * A tip shown while the user records: a title and a description, closed with "Got it".
 */
public class QuickRecordGuidingDialogV2 extends BaseQuickStartDialog {

    private final String title;

    private final String description;

    /**
     * No check is made on either argument; whatever is passed is used as is for the title and the
     * message.
     */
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
        createMessage(container, description, 420);
    }

    @Override
    protected void createButtons(Composite parent) {
        createOkButton(parent, "Got it");
    }

    @Override
    protected boolean isClosable() {
        return true;
    }
}
