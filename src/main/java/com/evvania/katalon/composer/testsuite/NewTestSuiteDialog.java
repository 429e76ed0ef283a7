/*
 * Takes a name for a new test suite and, on each edit, enables OK only if the name is not blank
 * and no file of that name exists in the project's test suite root folder. On OK it writes an
 * empty suite through TestSuitePart.write with the default timeout and no retries, and closes the
 * dialog. It then sends the new suite on the topics for opening it and for selecting it in the
 * explorer. A failed write keeps the dialog open with the error shown in its message area.
 */
package com.evvania.katalon.composer.testsuite;

import com.evvania.katalon.composer.components.event.EventBrokerSingleton;
import com.evvania.katalon.composer.components.log.LoggerSingleton;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.dal.fileservice.FileServiceConstant;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.entity.testsuite.TestSuiteEntity;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * "New" Test Suite: creates an empty test suite under "Test Suites" with a name no suite has there yet, and opens
 * it.
 */
public class NewTestSuiteDialog extends TitleAreaDialog {

    /**
     * Kept in step with the text field in trimmed form; getFile and okPressed read the name from
     * here.
     */
    private String name = "New Test Suite";

    public NewTestSuiteDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("New");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        setTitle("Test Suite");
        setMessage("Create a new test suite");
        Composite nameRow = new Composite(area, SWT.NONE);
        nameRow.setLayout(new GridLayout(2, false));
        nameRow.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        new Label(nameRow, SWT.NONE).setText("Name");
        Text nameText = new Text(nameRow, SWT.BORDER);
        nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // The text is set before the listener is added, so the listener does not run here. The OK
        // button is created after the dialog area, so getButton(OK) would not return it yet.
        nameText.setText(name);
        nameText.addModifyListener(event -> {
            name = nameText.getText().trim();
            // Example: typing " Smoke " stores "Smoke", and OK is enabled only if "Smoke" plus the
            // suite extension is not already a file in the root folder.
            getButton(OK).setEnabled(!name.isEmpty() && !getFile().exists());
        });
        return area;
    }

    /**
     * Built again from the current name and the current project on each call, so it always follows
     * the latest text.
     */
    private File getFile() {
        ProjectEntity project = ProjectController.getInstance().getCurrentProject();
        return new File(FileServiceConstant.getTestSuiteRootFolderLocation(project.getFolderLocation()),
                name + TestSuiteEntity.FILE_EXTENSION);
    }

    @Override
    protected void okPressed() {
        try {
            // The file is written before super.okPressed(), so an IOException from the write
            // leaves the dialog open to show the error.
            TestSuitePart.write(getFile(), name, List.of(), TestSuitePart.DEFAULT_TIMEOUT, 0);
            super.okPressed();
            // The entity is built only after its file exists on disk, and from the same path.
            TestSuiteEntity testSuite = new TestSuiteEntity(getFile(),
                    ProjectController.getInstance().getCurrentProject());
            IEventBroker eventBroker = EventBrokerSingleton.getInstance().getEventBroker();
            // send delivers synchronously, so the suite is opened before the explorer selection,
            // which post queues for later delivery.
            eventBroker.send("TESTSUITE/OPEN", testSuite);
            eventBroker.post("EXPLORER/OPEN_SELECTED_ITEM", testSuite);
        } catch (IOException e) {
            LoggerSingleton.logError(e);
            setErrorMessage(e.getMessage());
        }
    }
}
