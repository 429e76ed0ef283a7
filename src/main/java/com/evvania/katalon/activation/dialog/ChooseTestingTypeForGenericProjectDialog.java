/*
 * Shows a JFace dialog with one radio button per quick-start testing type and keeps the last
 * clicked type in a field. Each radio listener writes its own type into chosenTestingType while
 * the dialog is open, and the caller reads getChosenTestingType after open() returns. Pressing a
 * button closes the dialog with that button's id as the return code. Closing the window from its
 * title bar counts as Back.
 */
package com.evvania.katalon.activation.dialog;

import com.evvania.katalon.entity.project.QuickStartProjectType;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks which testing type a Generic project walks through. {@link #open()} answers {@link #CHOSEN} when the user
 * picked one, {@link #BACK} otherwise.
 */
public class ChooseTestingTypeForGenericProjectDialog extends Dialog {

    /**
     * BACK shares the value 0 with Window.OK and CHOSEN shares 1 with Window.CANCEL, so callers
     * must compare the result of open() with these constants, never with OK or CANCEL.
     */
    public static final int BACK = 0;

    public static final int CHOSEN = 1;

    /**
     * LABELS and TYPES are paired by index, so both arrays must keep the same length and order.
     * The loop in createDialogArea walks TYPES and reads LABELS at the same position.
     */
    private static final String[] LABELS = { "Web UI testing", "API testing", "Mobile testing", "Desktop testing",
            "BDD testing with a sample project" };

    private static final QuickStartProjectType[] TYPES = { QuickStartProjectType.WEBUI, QuickStartProjectType.API,
            QuickStartProjectType.MOBILE, QuickStartProjectType.DESKTOP, QuickStartProjectType.BDD };

    /**
     * Starting at WEBUI means Continue yields a type even when no radio button was clicked, and
     * the first radio button is drawn selected.
     */
    private QuickStartProjectType chosenTestingType = QuickStartProjectType.WEBUI;

    public ChooseTestingTypeForGenericProjectDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Choose a testing type");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        ((GridLayout) area.getLayout()).verticalSpacing = 8;
        new Label(area, SWT.NONE).setText("Your project is a Generic project. Which kind of testing do you want to learn?");
        for (int i = 0; i < TYPES.length; i++) {
            QuickStartProjectType type = TYPES[i];
            Button option = new Button(area, SWT.RADIO);
            option.setText(LABELS[i]);
            // Only the button whose type equals the current choice starts checked.
            option.setSelection(type == chosenTestingType);
            // type is a fresh local in each pass of the loop, so each lambda captures its own type
            // rather than the last one.
            option.addListener(SWT.Selection, event -> chosenTestingType = type);
        }
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, BACK, "Back", false);
        createButton(parent, CHOSEN, "Continue", true);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // The id becomes the return code as it is. JFace's default handling would run okPressed
        // for id 0 and cancelPressed for id 1, giving these buttons the opposite meaning.
        setReturnCode(buttonId);
        close();
    }

    @Override
    protected void handleShellCloseEvent() {
        // The close box sets BACK explicitly, so the result is the same as pressing Back.
        setReturnCode(BACK);
        close();
    }

    public QuickStartProjectType getChosenTestingType() {
        return chosenTestingType;
    }
}
