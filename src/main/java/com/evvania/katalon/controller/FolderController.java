/*
 * A lazily created singleton that builds folder entities. getTestCaseRoot asks FileServiceConstant
 * for the test-case root path under the project folder, then wraps that path, together with the
 * project, in a FolderEntity.
 */
package com.evvania.katalon.controller;

import com.evvania.katalon.dal.fileservice.FileServiceConstant;
import com.evvania.katalon.entity.folder.FolderEntity;
import com.evvania.katalon.entity.project.ProjectEntity;

import java.io.File;

public class FolderController {

    private static FolderController instance;

    public static FolderController getInstance() {
        if (instance == null) {
            instance = new FolderController();
        }
        return instance;
    }

    /**
     * The "Test Cases" folder of the project.
     */
    public FolderEntity getTestCaseRoot(ProjectEntity project) {
        // A new FolderEntity is made on every call, so two calls give two distinct objects for the
        // same folder.
        return new FolderEntity(new File(FileServiceConstant.getTestCaseRootFolderLocation(project.getFolderLocation())),
                project);
    }
}
