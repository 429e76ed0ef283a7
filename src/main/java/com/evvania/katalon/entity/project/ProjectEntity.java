package com.evvania.katalon.entity.project;

import java.io.File;

/**
 * A project: a folder on disk holding the project file "&lt;name&gt;.prj" and the project's folders.
 */
public class ProjectEntity {

    public static final String FILE_EXTENSION = ".prj";

    private final String name;

    private final String folderLocation;

    private final ProjectType type;

    public ProjectEntity(String name, String folderLocation, ProjectType type) {
        this.name = name;
        this.folderLocation = folderLocation;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getFolderLocation() {
        return folderLocation;
    }

    /**
     * The path of the project file.
     */
    public String getLocation() {
        return new File(folderLocation, name + FILE_EXTENSION).getAbsolutePath();
    }

    public ProjectType getType() {
        return type;
    }

    @Override
    public String toString() {
        return name;
    }
}
