/*
 * Asks the user a yes/no question with two push buttons. Each button stores its own return code
 * and then closes the dialog, so the caller reads the user's choice from open(). The overrides
 * supply the title, the message and the button row to the base quick-start dialog.
 */
package com.evvania.katalon.composer.quickstart;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks whether the Runtime Engine is already installed. {@link #open()} answers {@link #HAS_KRE},
 * {@link #DOWNLOAD_KRE}, or {@link #CANCEL} when the dialog is closed.
 */
public class DownloadKREDialog extends BaseQuickStartDialog {

    public static final int HAS_KRE = 0;

    public static final int DOWNLOAD_KRE = 2;

    public DownloadKREDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    public String getDialogTitle() {
        return "Set up the Runtime Engine";
    }

    @Override
    protected void createContent(Composite container) {
        createMessage(container, "Run your tests from the command line and in CI/CD pipelines with the Runtime Engine. "
                + "Do you already have it on this machine?", 460);
    }

    @Override
    protected void createButtons(Composite parent) {
        Composite buttons = new Composite(parent, SWT.NONE);
        // Two equal-width columns keep both buttons the same width on one row. The composite is
        // aligned right and grabs the spare horizontal space, so the pair sits at the right edge.
        buttons.setLayout(new GridLayout(2, true));
        buttons.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
        createButton(buttons, HAS_KRE, "I already have it");
        createButton(buttons, DOWNLOAD_KRE, "Download it");
    }

    /**
     * Binds one button to one return code. Adding another choice takes only one more call with a
     * new code and a matching constant.
     */
    private void createButton(Composite parent, int returnCode, String text) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // The return code is set before close() so that open() can report it once the dialog is
        // gone.
        button.addListener(SWT.Selection, event -> {
            setReturnCode(returnCode);
            close();
        });
    }

    @Override
    protected boolean isClosable() {
        return true;
    }
}
