/*
 * Opens the OpenAPI/Swagger import dialog on the main shell only while a project is open; the
 * dialog is queued with asyncExec, so execute returns before the dialog appears or closes.
 */
package com.evvania.katalon.composer.webservice;

import com.evvania.katalon.composer.components.services.UISynchronizeService;
import com.evvania.katalon.composer.components.util.ShellManager;
import com.evvania.katalon.controller.ProjectController;

import org.eclipse.e4.core.di.annotations.Execute;

/**
 * "Import from OpenAPI/Swagger": opens the import dialog for the open project.
 */
public class ImportOpenApiHandler {

    @Execute
    public void execute() {
        if (ProjectController.getInstance().getCurrentProject() != null) {
            UISynchronizeService.asyncExec(() -> new ImportOpenApiDialog(ShellManager.getMainShell()).open());
        }
    }
}
