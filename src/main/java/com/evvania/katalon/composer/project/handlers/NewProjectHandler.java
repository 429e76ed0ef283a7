/*
 * Makes sure the default projects folder exists, opens a non-blocking NewProjectDialog on the
 * active shell and returns at once. When the dialog's shell is disposed with OK as its return
 * code, the project is created and opened on a later turn of the UI event loop. A
 * ControllerException is shown in an error dialog.
 */
package com.evvania.katalon.composer.project.handlers;

import com.evvania.katalon.composer.project.dialog.NewProjectDialog;
import com.evvania.katalon.constants.GlobalStringConstants;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.controller.exception.ControllerException;
import com.evvania.katalon.entity.project.ProjectType;

import jakarta.inject.Named;

import java.io.File;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * Opens the New Project dialog without waiting for it (a tour may guide the user through it); when the user
 * confirms, creates the project in the default projects folder and opens it.
 */
public class NewProjectHandler {

    @Execute
    public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell) {
        File parentFolder = new File(GlobalStringConstants.DEFAULT_PROJECT_LOCATION);
        // Created before the dialog so that its name check runs against a real folder.
        parentFolder.mkdirs();
        NewProjectDialog dialog = new NewProjectDialog(shell, parentFolder.getAbsolutePath());
        dialog.setBlockOnOpen(false);
        dialog.open();
        // The dispose listener stands in for waiting on open; a cancel or a title-bar close leaves
        // a non-OK return code, and nothing is created.
        dialog.getShell().addDisposeListener(event -> {
            if (dialog.getReturnCode() == Window.OK) {
                // Deferred with asyncExec so that creation runs after the dialog's disposal has
                // finished, not inside it.
                event.display.asyncExec(() -> createProject(shell, dialog, parentFolder));
            }
        });
    }

    private void createProject(Shell shell, NewProjectDialog dialog, File parentFolder) {
        try {
            ProjectController controller = ProjectController.getInstance();
            controller.openProject(controller.newProject(dialog.getProjectName(),
                    ProjectType.fromDisplayName(dialog.getProjectType()), parentFolder.getAbsolutePath())
                    .getFolderLocation());
        } catch (ControllerException e) {
            MessageDialog.openError(shell, "New Project", e.getMessage());
        }
    }
}
