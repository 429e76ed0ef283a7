/*
 * Shows a wrapped notice with Back and "Save and continue" buttons, and closes with the pressed
 * button's id as the return code. Closing the window from its title bar gives BACK.
 */
package com.evvania.katalon.activation.dialog;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Tells that the BDD walkthrough saves the open work and opens a new sample project. {@link #open()} answers
 * {@link #AGREE} when the user goes on, {@link #BACK} otherwise.
 */
public class SaveProjectBeforeCloningBDDSampleDialog extends Dialog {

    /**
     * BACK is 0 like Window.OK and AGREE is 1 like Window.CANCEL, so callers must test the result
     * against these constants.
     */
    public static final int BACK = 0;

    public static final int AGREE = 1;

    public SaveProjectBeforeCloningBDDSampleDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Open the BDD sample project");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Label message = new Label(area, SWT.WRAP);
        message.setText("The BDD walkthrough runs in a sample project. Your changes will be saved and the sample "
                + "project will be created and opened in place of the current one.");
        GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        // The width hint fixes the label's preferred width at 420 pixels. Without it, SWT.WRAP has
        // no width to break at and the dialog would grow to fit one long line.
        data.widthHint = 420;
        message.setLayoutData(data);
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, BACK, "Back", false);
        createButton(parent, AGREE, "Save and continue", true);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // Storing the id directly bypasses Dialog's OK/CANCEL mapping, which would treat id 0 as
        // OK and id 1 as Cancel.
        setReturnCode(buttonId);
        close();
    }

    @Override
    protected void handleShellCloseEvent() {
        // A window close counts as declining, the same as pressing Back.
        setReturnCode(BACK);
        close();
    }
}
