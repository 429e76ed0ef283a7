/*
 * Creates throw-away projects for tests and removes them again. open creates a uniquely named
 * project in the default folder and opens it. closeAndDelete closes the current project and
 * deletes its folder. Both call flushEvents, which posts a marker event and spins the UI loop
 * until its handler has run, so that handlers of events posted earlier from the same thread have
 * already run when the test goes on.
 */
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

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.ui.PlatformUI;
import org.osgi.service.event.EventHandler;

/**
 * Tests only: opens throw-away projects in the default projects folder and deletes them.
 */
public class Projects {

    public static ProjectEntity open(ProjectType type) throws Exception {
        // The default folder may not exist yet in a test workspace; mkdirs leaves an existing
        // folder as it is.
        new File(GlobalStringConstants.DEFAULT_PROJECT_LOCATION).mkdirs();
        ProjectController controller = ProjectController.getInstance();
        ProjectEntity project = controller.newProject("Test " + type + " " + System.nanoTime(), type,
                GlobalStringConstants.DEFAULT_PROJECT_LOCATION);
        // The project is opened from the folder that newProject created, and the opened entity is
        // the one returned.
        ProjectEntity opened = controller.openProject(project.getFolderLocation());
        flushEvents();
        return opened;
    }

    /**
     * Waits until the handlers of the events posted so far have run: events posted from one thread come in order.
     */
    public static void flushEvents() {
        IEventBroker eventBroker = PlatformUI.getWorkbench().getService(IEventBroker.class);
        // A one-element array lets the lambda set a flag that this method can read.
        boolean[] delivered = new boolean[1];
        EventHandler handler = event -> delivered[0] = true;
        eventBroker.subscribe("TEST/FLUSH", handler);
        eventBroker.post("TEST/FLUSH", null);
        // Ui.waitUntil dispatches UI events until the flag is set and fails the test after its
        // 15000 ms limit.
        Ui.waitUntil(() -> delivered[0]);
        // The handler is removed again, so repeated calls do not pile up subscriptions on the
        // marker topic.
        eventBroker.unsubscribe(handler);
    }

    /**
     * Closes the open project and deletes it.
     */
    public static void closeAndDelete() throws Exception {
        ProjectEntity project = ProjectController.getInstance().getCurrentProject();
        // With no open project there is nothing to close or delete.
        if (project != null) {
            ProjectController.getInstance().closeProject();
            flushEvents();
            // Files.walk lists each folder before its contents, and the stream must be closed to
            // release directory handles.
            try (Stream<Path> paths = Files.walk(Path.of(project.getFolderLocation()))) {
                // Reverse order puts children before their parents, so each folder is already
                // empty when File.delete reaches it.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }
}
