/*
 * Finds test cases of the open project by display id, a path relative to the project folder
 * without the file extension. The open project comes from ProjectController, so every lookup fails
 * while no project is open.
 */
package com.evvania.katalon.controller;

import com.evvania.katalon.controller.exception.ControllerException;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.entity.testcase.TestCaseEntity;

import java.io.File;

public class TestCaseController {

    private static TestCaseController instance;

    public static TestCaseController getInstance() {
        if (instance == null) {
            instance = new TestCaseController();
        }
        return instance;
    }

    /**
     * The test case of the current project with the id the explorer shows, e.g. "Test Cases/operations/Verify Divide".
     */
    public TestCaseEntity getTestCaseByDisplayId(String displayId) throws ControllerException {
        ProjectEntity project = ProjectController.getInstance().getCurrentProject();
        if (project == null) {
            throw new ControllerException("No project is open");
        }
        // The id is joined to the project folder and given the extension. For example, "Test
        // Cases/operations/Verify Divide" becomes <project folder>/Test Cases/operations/Verify
        // Divide followed by TestCaseEntity.FILE_EXTENSION.
        File file = new File(project.getFolderLocation(), displayId + TestCaseEntity.FILE_EXTENSION);
        // A folder of that name and a missing file both fail here with the same not-found error.
        if (!file.isFile()) {
            throw new ControllerException("Test case not found: " + displayId);
        }
        return new TestCaseEntity(file, project);
    }
}
