package com.evvania.katalon.composer.quickstart;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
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

    /**
     * A wrapped message of the given width, as (part of) the content.
     */
    protected void createMessage(Composite container, String text, int width) {
        Label message = new Label(container, SWT.WRAP);
        message.setText(text);
        GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        data.widthHint = width;
        message.setLayoutData(data);
    }

    /**
     * One button on the right that closes the dialog with OK.
     */
    protected void createOkButton(Composite parent, String text) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        button.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
        button.addListener(SWT.Selection, event -> okPressed());
    }

    @Override
    protected void handleShellCloseEvent() {
        if (isClosable()) {
            super.handleShellCloseEvent();
        }
    }
}
