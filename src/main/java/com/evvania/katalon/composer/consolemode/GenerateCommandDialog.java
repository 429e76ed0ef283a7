/*
 * Builds the command line that runs one test suite of the current project in console mode, and
 * hands it to a second dialog for copying. The test suite field is filled by typing, or by the
 * browser, which goes through changeTSName. The Generate button is enabled only while that field
 * is not blank. Pressing Generate formats the command from the project folder, the field text and
 * the driver checkbox, then opens GeneratedCommandDialog with that command and the inTour flag.
 * The project is looked up again on every Browse and Generate, so it must still be open at those
 * moments.
 */
package com.evvania.katalon.composer.consolemode;

import com.evvania.katalon.composer.components.log.LoggerSingleton;
import com.evvania.katalon.composer.components.util.ComponentDataUtil;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.controller.TestSuiteController;
import com.evvania.katalon.controller.exception.ControllerException;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.entity.testsuite.TestSuiteEntity;

import java.text.MessageFormat;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

/**
 * "Generate Command for Console Mode": builds the command line that runs a test suite of the open project in the
 * runtime engine (the program in console mode) and shows it in "Generated Command".
 */
public class GenerateCommandDialog extends Dialog {

    /**
     * Client button ids start above IDialogConstants.CLIENT_ID so they cannot collide with
     * standard ids such as CLOSE_ID. The nested dialog uses CLIENT_ID + 2, keeping the two ids
     * distinct.
     */
    private static final int GENERATE_ID = IDialogConstants.CLIENT_ID + 1;

    private Text testSuiteText;

    private Button updateDriversCheck;

    /**
     * False unless setInTour is called; it is copied into each generated-command dialog when
     * Generate is pressed.
     */
    private boolean inTour;

    public GenerateCommandDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Generate Command for Console Mode");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Composite testSuiteRow = new Composite(area, SWT.NONE);
        testSuiteRow.setLayout(new GridLayout(3, false));
        new Label(testSuiteRow, SWT.NONE).setText("Test Suite");
        testSuiteText = new Text(testSuiteRow, SWT.BORDER);
        GridData textData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        textData.widthHint = 320;
        testSuiteText.setLayoutData(textData);
        // The Generate button starts disabled, and only this listener enables it. Whitespace-only
        // input such as "  " counts as blank and keeps it disabled. The listener also fires for
        // setText from changeTSName, so a browsed choice enables the button too.
        testSuiteText.addModifyListener(event -> getButton(GENERATE_ID).setEnabled(!testSuiteText.getText().isBlank()));
        Button browse = new Button(testSuiteRow, SWT.PUSH);
        browse.setText("Browse...");
        browse.addListener(SWT.Selection, event -> browseTestSuite());
        updateDriversCheck = new Button(area, SWT.CHECK);
        updateDriversCheck.setText("Update WebDriver automatically");
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Marked as the default button, so Enter triggers Generate once it is enabled.
        createButton(parent, GENERATE_ID, "Generate Command", true).setEnabled(false);
        createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, false);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        if (buttonId == GENERATE_ID) {
            // The command is read from the widgets at the moment of the press, so every press
            // reflects the current field and checkbox.
            GeneratedCommandDialog generatedCommandDialog = new GeneratedCommandDialog(getShell(), buildCommand());
            generatedCommandDialog.isInTour = inTour;
            generatedCommandDialog.open();
        } else {
            // The only other button in the bar is Close; cancelPressed closes the dialog with the
            // CANCEL return code.
            cancelPressed();
        }
    }

    /**
     * The "Test Suite Browser": the open project's test suites; the one chosen fills the test suite field.
     */
    private void browseTestSuite() {
        // A plain LabelProvider shows each element's toString(), so the list shows how
        // TestSuiteEntity prints itself.
        ElementListSelectionDialog browser = new ElementListSelectionDialog(getShell(), new LabelProvider());
        browser.setTitle("Test Suite Browser");
        browser.setMessage("Choose a test suite");
        try {
            browser.setElements(TestSuiteController.getInstance().getAllTestSuites(getProject()).toArray());
        } catch (ControllerException e) {
            LoggerSingleton.logError(e);
        }
        // A null first result covers an OK press with nothing selected. The suite's display id,
        // not its name, goes into the field.
        if (browser.open() == Window.OK && browser.getFirstResult() != null) {
            changeTSName(((TestSuiteEntity) browser.getFirstResult()).getIdForDisplay());
        }
    }

    private String buildCommand() {
        // Example: project folder /home/u/proj, field "Test Suites/Smoke" and the checkbox ticked
        // give: composer -noSplash -runMode=console -projectPath="/home/u/proj"
        // -testSuitePath="Test Suites/Smoke" -webui.autoUpdateDrivers=true. With the checkbox
        // clear, {2} becomes the empty string and the command ends after the suite path.
        return MessageFormat.format(
                "composer -noSplash -runMode=console -projectPath=\"{0}\" -testSuitePath=\"{1}\"{2}",
                getProject().getFolderLocation(), testSuiteText.getText(),
                updateDriversCheck.getSelection() ? " -webui.autoUpdateDrivers=true" : "");
    }

    /**
     * Reads the current project on each call rather than keeping the one that was open when the
     * dialog was built.
     */
    private static ProjectEntity getProject() {
        return ProjectController.getInstance().getCurrentProject();
    }

    public void changeTSName(String testSuiteId) {
        // Setting the text fires the modify listener, so the Generate button's enabled state
        // follows the new value.
        testSuiteText.setText(testSuiteId);
    }

    /**
     * In a tour the generated command's dialog is left open after the copy, for the tour to go on from it.
     */
    public void setInTour(boolean inTour) {
        this.inTour = inTour;
    }

    /**
     * "Generated Command": the command, to copy.
     */
    public static class GeneratedCommandDialog extends Dialog {

        /**
         * CLIENT_ID + 2, one above the outer dialog's Generate id.
         */
        private static final int COPY_ID = IDialogConstants.CLIENT_ID + 2;

        private final String command;

        /**
         * The enclosing dialog writes this field directly before open(); without that write it
         * stays false.
         */
        private boolean isInTour;

        public GeneratedCommandDialog(Shell parentShell, String command) {
            super(parentShell);
            this.command = command;
        }

        @Override
        protected void configureShell(Shell shell) {
            super.configureShell(shell);
            shell.setText("Generated Command");
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            Composite area = (Composite) super.createDialogArea(parent);
            // Read-only so the command can be selected but not edited. Together with the 480-pixel
            // width hint, WRAP breaks a long command over several lines.
            Text commandText = new Text(area, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.READ_ONLY);
            commandText.setText(command);
            GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
            data.widthHint = 480;
            commandText.setLayoutData(data);
            return area;
        }

        @Override
        protected void createButtonsForButtonBar(Composite parent) {
            createButton(parent, COPY_ID, "Copy to Clipboard", true);
            createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, false);
        }

        @Override
        protected void buttonPressed(int buttonId) {
            // Copy puts the command on the clipboard and then closes the dialog. In a tour it
            // returns early and the dialog stays open. Any other button, meaning Close, just
            // closes.
            if (buttonId == COPY_ID) {
                ComponentDataUtil.copyToClipboard(command);
                if (isInTour) {
                    return;
                }
            }
            close();
        }
    }
}
