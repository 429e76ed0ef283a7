package com.evvania.katalon.entity.repository;

import com.evvania.katalon.entity.file.FileEntity;
import com.evvania.katalon.entity.project.ProjectEntity;

import java.io.File;

/**
 * A test object: a ".rs" file under "Object Repository".
 */
public class WebElementEntity extends FileEntity {

    public static final String FILE_EXTENSION = ".rs";

    public WebElementEntity(File file, ProjectEntity project) {
        super(file, project);
    }
}
