package com.evvania.katalon.tests;

import com.evvania.katalon.constants.GlobalStringConstants;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.entity.project.ProjectType;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Tests only: opens throw-away projects in the default projects folder and deletes them.
 */
public class Projects {

    public static ProjectEntity open(ProjectType type) throws Exception {
        new File(GlobalStringConstants.DEFAULT_PROJECT_LOCATION).mkdirs();
        ProjectController controller = ProjectController.getInstance();
        ProjectEntity project = controller.newProject("Test " + type + " " + System.nanoTime(), type,
                GlobalStringConstants.DEFAULT_PROJECT_LOCATION);
        return controller.openProject(project.getFolderLocation());
    }

    /**
     * Closes the open project and deletes it.
     */
    public static void closeAndDelete() throws Exception {
        ProjectEntity project = ProjectController.getInstance().getCurrentProject();
        ProjectController.getInstance().closeProject();
        if (project != null) {
            try (Stream<Path> paths = Files.walk(Path.of(project.getFolderLocation()))) {
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }
}
