/*
 * A lazily created singleton that turns a path into a SystemFileEntity tied to the given project,
 * after checking that the path names an existing plain file.
 */
package com.evvania.katalon.controller;

import com.evvania.katalon.controller.exception.ControllerException;
import com.evvania.katalon.entity.file.SystemFileEntity;
import com.evvania.katalon.entity.project.ProjectEntity;

import java.io.File;

public class SystemFileController {

    private static SystemFileController instance;

    public static SystemFileController getInstance() {
        if (instance == null) {
            instance = new SystemFileController();
        }
        return instance;
    }

    /**
     * The plain file at the path; it must be a file of the project.
     */
    public SystemFileEntity getSystemFile(String path, ProjectEntity project) throws ControllerException {
        File file = new File(path);
        // isFile is false both for folders and for missing paths, so both give this error. The
        // Javadoc's rule that the file belong to the project is left to the caller.
        if (!file.isFile()) {
            throw new ControllerException("File not found: " + path);
        }
        return new SystemFileEntity(file, project);
    }
}
