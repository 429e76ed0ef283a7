/*
 * Keeps the single open project and moves projects through create, open and close. newProject
 * writes the folder layout and a properties file holding the name and type. openProject reads that
 * file back through readProject, closes any open project, stores the new one and posts the open
 * event. Close requests on the broker are subscribed once, on the first successful open, and all
 * of them go to closeProject.
 */
package com.evvania.katalon.controller;

import com.evvania.katalon.controller.exception.ControllerException;
import com.evvania.katalon.dal.fileservice.FileServiceConstant;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.entity.project.ProjectType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.ui.PlatformUI;

/**
 * Holds the open project. Opening and closing a project post "PROJECT/OPENED" and "PROJECT/CLOSED" (data: the
 * project) on the workbench's event broker; the request "PROJECT/CLOSE" closes the open project.
 */
public class ProjectController {

    /**
     * These keys are written by newProject and read by readProject, so the two must keep using the
     * same keys.
     */
    private static final String NAME_PROPERTY = "name";

    private static final String TYPE_PROPERTY = "type";

    private static ProjectController instance;

    /**
     * Null while no project is open; only openProject sets it and only closeProject clears it.
     */
    private ProjectEntity currentProject;

    /**
     * Becomes true after the first subscription, so later opens add no further subscribers.
     */
    private boolean listening;

    public static ProjectController getInstance() {
        if (instance == null) {
            instance = new ProjectController();
        }
        return instance;
    }

    /**
     * The open project, or null.
     */
    public ProjectEntity getCurrentProject() {
        return currentProject;
    }

    /**
     * Creates the project folder "&lt;parentFolder&gt;/&lt;name&gt;" with its project file and folders; the project
     * is not opened.
     */
    public ProjectEntity newProject(String name, ProjectType type, String parentFolder) throws ControllerException {
        File folder = new File(parentFolder, name);
        // An existing path is never reused. For example, parentFolder "/home/u/P" with name "Demo"
        // fails if "/home/u/P/Demo" already exists, whether as a file or as a folder.
        if (folder.exists()) {
            throw new ControllerException("A file or folder named \"" + name + "\" already exists in " + parentFolder);
        }
        String folderLocation = folder.getAbsolutePath();
        for (String subFolder : new String[] { FileServiceConstant.getTestCaseRootFolderLocation(folderLocation),
                FileServiceConstant.getTestSuiteRootFolderLocation(folderLocation),
                FileServiceConstant.getObjectRepositoryRootFolderLocation(folderLocation),
                FileServiceConstant.getGroovyScriptFolderLocation(folderLocation),
                FileServiceConstant.getFeatureFolderLocation(folderLocation),
                FileServiceConstant.getSettingsFolderLocation(folderLocation) }) {
            // The first mkdirs also creates the project folder itself. mkdirs returns false when
            // the folder already exists, so two equal paths from FileServiceConstant would fail
            // here. On failure, any folders already made stay on disk.
            if (!new File(subFolder).mkdirs()) {
                throw new ControllerException("Cannot create the folder " + subFolder);
            }
        }
        ProjectEntity project = new ProjectEntity(name, folderLocation, type);
        Properties properties = new Properties();
        properties.setProperty(NAME_PROPERTY, name);
        // The enum constant's name is stored, so that readProject can turn it back with valueOf.
        properties.setProperty(TYPE_PROPERTY, type.name());
        // getLocation gives the project file's path as ProjectEntity derives it.
        // try-with-resources closes the stream even when store fails.
        try (OutputStream out = new FileOutputStream(project.getLocation())) {
            properties.store(out, null);
        } catch (IOException e) {
            // Wrapping the IOException means callers of newProject handle just one checked
            // exception type.
            throw new ControllerException(e);
        }
        return project;
    }

    /**
     * Opens the project of the folder (or of its project file), closing the open one first.
     */
    public ProjectEntity openProject(String location) throws ControllerException {
        // The new project is read before anything else changes, so a project that cannot be read
        // leaves the open one open. Only after a successful read is the old project closed and
        // PROJECT/CLOSED posted, and then PROJECT/OPENED follows.
        ProjectEntity project = readProject(new File(location));
        closeProject();
        currentProject = project;
        // Runs after currentProject is set; it subscribes on the first open only.
        listenToCloseRequests();
        getEventBroker().post("PROJECT/OPENED", project);
        return project;
    }

    /**
     * Closes the open project, if any.
     */
    public void closeProject() {
        if (currentProject == null) {
            return;
        }
        // The field is cleared before posting, so handlers of the closed event already see no open
        // project, while the event itself still carries the closed one.
        ProjectEntity closedProject = currentProject;
        currentProject = null;
        getEventBroker().post("PROJECT/CLOSED", closedProject);
    }

    private ProjectEntity readProject(File location) throws ControllerException {
        // A file argument stands for its parent folder, e.g. a project file inside /p/Demo gives
        // the folder /p/Demo.
        File folder = location.isDirectory() ? location : location.getParentFile();
        File[] projectFiles = folder == null ? null
                : folder.listFiles((dir, fileName) -> fileName.endsWith(ProjectEntity.FILE_EXTENSION));
        // listFiles returns null when the folder is missing or is not a directory, so a null
        // result and an empty list both give the same error.
        if (projectFiles == null || projectFiles.length == 0) {
            throw new ControllerException("No project file in " + location);
        }
        Properties properties = new Properties();
        // A file argument is read as given, whatever its name, as long as its folder holds at
        // least one project file. A folder argument reads the first match instead, and listFiles
        // guarantees no order among matches.
        try (InputStream in = new FileInputStream(location.isFile() ? location : projectFiles[0])) {
            properties.load(in);
            // The folder, not the file, becomes the project's location. A missing type key falls
            // back to "", which valueOf rejects with an IllegalArgumentException; that is wrapped
            // below in the same way as an unknown type. A missing name key gives a null name.
            return new ProjectEntity(properties.getProperty(NAME_PROPERTY), folder.getAbsolutePath(),
                    ProjectType.valueOf(properties.getProperty(TYPE_PROPERTY, "")));
        } catch (IOException | IllegalArgumentException e) {
            throw new ControllerException(e);
        }
    }

    private void listenToCloseRequests() {
        if (listening) {
            return;
        }
        // The subscription is never removed, so it stays active for the rest of the run.
        getEventBroker().subscribe("PROJECT/CLOSE", event -> closeProject());
        listening = true;
    }

    private IEventBroker getEventBroker() {
        // This needs a running workbench, and each post or subscribe looks the broker up again.
        return PlatformUI.getWorkbench().getService(IEventBroker.class);
    }
}
