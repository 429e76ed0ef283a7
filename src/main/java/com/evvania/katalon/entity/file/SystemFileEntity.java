package com.evvania.katalon.entity.file;

import com.evvania.katalon.entity.project.ProjectEntity;

import java.io.File;

/**
 * A plain file of a project (feature file, Groovy script, ...) that opens in a text editor.
 */
public class SystemFileEntity extends FileEntity {

    public SystemFileEntity(File file, ProjectEntity project) {
        super(file, project);
    }

    public String getFileName() {
        return new File(getLocation()).getName();
    }
}
