package com.evvania.katalon.dal.fileservice.manager;

import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.entity.file.FileEntity;
import com.evvania.katalon.entity.file.SystemFileEntity;
import com.evvania.katalon.entity.folder.FolderEntity;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.entity.repository.WebElementEntity;
import com.evvania.katalon.entity.testcase.TestCaseEntity;
import com.evvania.katalon.entity.testsuite.TestSuiteEntity;

import java.io.File;

/**
 * Reads the entity that a file or folder of the current project stands for.
 */
public class EntityFileServiceManager {

    private EntityFileServiceManager() {
    }

    /**
     * The entity of the file by its kind: a folder, test case, test suite, test object or plain file.
     */
    public static FileEntity get(File file) {
        ProjectEntity project = ProjectController.getInstance().getCurrentProject();
        String name = file.getName();
        if (file.isDirectory()) {
            return new FolderEntity(file, project);
        }
        if (name.endsWith(TestCaseEntity.FILE_EXTENSION)) {
            return new TestCaseEntity(file, project);
        }
        if (name.endsWith(TestSuiteEntity.FILE_EXTENSION)) {
            return new TestSuiteEntity(file, project);
        }
        if (name.endsWith(WebElementEntity.FILE_EXTENSION)) {
            return new WebElementEntity(file, project);
        }
        return new SystemFileEntity(file, project);
    }

    public static FolderEntity getFolder(File folder) {
        return new FolderEntity(folder, ProjectController.getInstance().getCurrentProject());
    }
}
