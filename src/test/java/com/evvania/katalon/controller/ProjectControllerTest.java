/*
 * Exercises ProjectController in two ways: through the New Project command and its dialog, and
 * through direct newProject and openProject calls. It also checks the PROJECT/OPENED and
 * PROJECT/CLOSED events it causes. Each test instance uses a unique project name under the default
 * project location. cleanUp closes any open project, drops the event recorder and deletes the
 * project folder tree.
 */
package com.evvania.katalon.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvania.katalon.constants.GlobalStringConstants;
import com.evvania.katalon.controller.exception.ControllerException;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.entity.project.ProjectType;
import com.evvania.katalon.tests.Ui;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class ProjectControllerTest {

    private final IEventBroker eventBroker = PlatformUI.getWorkbench().getService(IEventBroker.class);

    /**
     * Recorded broker events in arrival order. The command test checks their topics by index.
     */
    private final List<Event> events = new ArrayList<>();

    private final EventHandler recorder = events::add;

    private final String name = "Project Test " + System.nanoTime();

    private final File folder = new File(GlobalStringConstants.DEFAULT_PROJECT_LOCATION, name);

    @AfterEach
    public void cleanUp() throws Exception {
        ProjectController.getInstance().closeProject();
        eventBroker.unsubscribe(recorder);
        if (folder.exists()) {
            try (Stream<Path> paths = Files.walk(folder.toPath())) {
                // Reverse order puts each path's children before the path itself, so files are
                // deleted before their directories, because File.delete fails on a non-empty
                // directory.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    @Test
    public void newProjectCommandCreatesTheProjectFolderAndOpensItAndCloseRequestClosesIt() {
        eventBroker.subscribe("PROJECT/OPENED", recorder);
        eventBroker.subscribe("PROJECT/CLOSED", recorder);
        IEclipseContext context = PlatformUI.getWorkbench().getService(MApplication.class).getContext().getActiveLeaf();
        ParameterizedCommand command = context.get(ECommandService.class)
                .createCommand("com.evvania.katalon.command.newProject", null);
        context.get(EHandlerService.class).executeHandler(command);

        Shell shell = Ui.waitForShell("New Project");
        // Fields are found by their position among the siblings of the first Text in the dialog:
        // index 1 is the name field and index 3 is the type combo. A change to the dialog's layout
        // order breaks this.
        Control[] fields = ((Composite) find(shell, Text.class).getParent()).getChildren();
        ((Text) fields[1]).setText(name);
        ((Combo) fields[3]).setText("Mobile");
        Button ok = find(shell, Button.class, "OK");
        // OK is enabled once a name is filled in.
        assertTrue(ok.isEnabled());
        ok.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());

        // Only the opened event arrives after OK. It carries the current project as its data.
        Ui.waitUntil(() -> events.size() == 1);
        ProjectEntity project = ProjectController.getInstance().getCurrentProject();
        assertEquals("PROJECT/OPENED", events.get(0).getTopic());
        assertSame(project, events.get(0).getProperty(IEventBroker.DATA));
        assertEquals(ProjectType.MOBILE, project.getType());
        assertEquals(folder.getAbsolutePath(), project.getFolderLocation());
        assertTrue(new File(folder, name + ".prj").isFile());
        assertTrue(new File(folder, "Test Cases").isDirectory());

        // send delivers synchronously, so the project is already closed on the next line. The
        // closed event is still awaited.
        eventBroker.send("PROJECT/CLOSE", null);
        assertNull(ProjectController.getInstance().getCurrentProject());
        Ui.waitUntil(() -> events.size() == 2);
        assertEquals("PROJECT/CLOSED", events.get(1).getTopic());
    }

    @Test
    public void projectsAreReadBackFromDiskAndBrokenOnesAreRefused() throws Exception {
        ProjectController controller = ProjectController.getInstance();
        String parent = GlobalStringConstants.DEFAULT_PROJECT_LOCATION;
        new File(parent).mkdirs();
        // newProject writes the project to disk without making it current. A second project with
        // the same name in the same parent is refused.
        ProjectEntity created = controller.newProject(name, ProjectType.WEBSERVICE, parent);
        assertNull(controller.getCurrentProject());
        assertThrows(ControllerException.class, () -> controller.newProject(name, ProjectType.WEBUI, parent));

        // Reopening reads the name and type back from the project file.
        ProjectEntity opened = controller.openProject(created.getLocation());
        assertEquals(name, opened.getName());
        assertEquals(ProjectType.WEBSERVICE, opened.getType());

        // Overwrites the project file with an unknown type. Opening by the folder or by a
        // subfolder then throws, and the failed attempts leave the earlier project current.
        Files.writeString(Path.of(created.getLocation()), "name=" + name + "\ntype=UNKNOWN\n");
        assertThrows(ControllerException.class, () -> controller.openProject(folder.getPath()));
        assertThrows(ControllerException.class, () -> controller.openProject(new File(folder, "Test Cases").getPath()));
        assertSame(opened, controller.getCurrentProject());
    }

    private static <T> T find(Composite parent, Class<T> type) {
        return find(parent, type, null);
    }

    @SuppressWarnings("unchecked")
    private static <T> T find(Composite parent, Class<T> type, String text) {
        for (Control child : parent.getChildren()) {
            if (type.isInstance(child) && (text == null || text.equals(((Button) child).getText()))) {
                return (T) child;
            }
            if (child instanceof Composite composite) {
                T found = find(composite, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
