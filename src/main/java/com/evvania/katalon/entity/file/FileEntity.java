package com.evvania.katalon.entity.file;

import com.evvania.katalon.entity.project.ProjectEntity;

import java.io.File;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;

/**
 * An entity stored as one file or folder inside a project.
 */
public abstract class FileEntity {

    private final File file;

    private final ProjectEntity project;

    protected FileEntity(File file, ProjectEntity project) {
        this.file = file;
        this.project = project;
    }

    public String getName() {
        return file.isDirectory() ? file.getName() : removeExtension(file.getName());
    }

    public String getLocation() {
        return file.getAbsolutePath();
    }

    public ProjectEntity getProject() {
        return project;
    }

    /**
     * The path relative to the project folder, with the file's extension, e.g. "Test Suites/Smoke.ts".
     */
    public String getId() {
        if (project == null) {
            return getLocation();
        }
        return Paths.get(project.getFolderLocation()).relativize(file.toPath().toAbsolutePath())
                .toString()
                .replace(File.separatorChar, '/');
    }

    /**
     * The id without the file's extension, as the explorer shows it, e.g. "Test Suites/Smoke".
     */
    public String getIdForDisplay() {
        return file.isDirectory() ? getId() : removeExtension(getId());
    }

    private static String removeExtension(String path) {
        String name = StringUtils.substringAfterLast("/" + path, "/");
        return name.contains(".") ? StringUtils.substringBeforeLast(path, ".") : path;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass() && ((FileEntity) obj).getLocation().equals(getLocation());
    }

    @Override
    public int hashCode() {
        return getLocation().hashCode();
    }

    @Override
    public String toString() {
        return getIdForDisplay();
    }
}
