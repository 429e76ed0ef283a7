/*
 * A project folder as a FileEntity; because it is a directory, its name and id keep any dots.
 */
package com.evvania.katalon.entity.folder;

import com.evvania.katalon.entity.file.FileEntity;
import com.evvania.katalon.entity.project.ProjectEntity;

import java.io.File;

/**
 * A folder of a project.
 */
public class FolderEntity extends FileEntity {

    public FolderEntity(File folder, ProjectEntity project) {
        super(folder, project);
    }
}
