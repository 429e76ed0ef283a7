package com.evvania.katalon.composer.quickstart;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * The frame of the onboarding dialogs: a title, the content and the buttons the subclass builds. A dialog that is
 * not closable cannot be closed from its title bar or with Escape.
 */
public abstract class BaseQuickStartDialog extends Dialog {

    protected BaseQuickStartDialog(Shell parentShell) {
        super(parentShell);
    }

    public abstract String getDialogTitle();

    protected abstract void createContent(Composite container);

    protected abstract void createButtons(Composite parent);

    protected abstract boolean isClosable();

    @Override
    protected int getShellStyle() {
        return (isClosable() ? SWT.DIALOG_TRIM : SWT.TITLE) | SWT.APPLICATION_MODAL;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(getDialogTitle());
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        createContent(container);
        return container;
    }

    @Override
    protected Control createButtonBar(Composite parent) {
        Composite buttonBar = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        buttonBar.setLayout(layout);
        buttonBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        createButtons(buttonBar);
        return buttonBar;
    }

    @Override
    protected void handleShellCloseEvent() {
        if (isClosable()) {
            super.handleShellCloseEvent();
        }
    }
}
