/*
 * Opens the console-mode command dialog over the main shell, but only while a project is open. The
 * opening is handed to UISynchronizeService.asyncExec rather than done inline.
 */
package com.evvania.katalon.composer.consolemode;

import com.evvania.katalon.composer.components.services.UISynchronizeService;
import com.evvania.katalon.composer.components.util.ShellManager;
import com.evvania.katalon.controller.ProjectController;

import org.eclipse.e4.core.di.annotations.Execute;

/**
 * "Build CMD": opens "Generate Command for Console Mode" for the open project.
 */
public class BuildCommandHandler {

    @Execute
    public void execute() {
        // With no project open the handler does nothing, because the dialog builds its command
        // from the current project's folder.
        if (ProjectController.getInstance().getCurrentProject() != null) {
            UISynchronizeService.asyncExec(() -> new GenerateCommandDialog(ShellManager.getMainShell()).open());
        }
    }
}
