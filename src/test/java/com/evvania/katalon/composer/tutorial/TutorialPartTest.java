/*
 * Opens the Tutorials part through its parameterized command and checks the cards it shows, how
 * marking a tutorial as read is stored per user, and when the command may run at all. Each test
 * signs in a user e-mail made unique by nanoTime, so stored tutorial collections from earlier runs
 * do not leak in. signIn activates the main window before any command is run. cleanUp closes the
 * session and project, hides the part and clears the e-mail. runTutorialsCommand reports false
 * instead of running when the handler cannot execute.
 */
package com.evvania.katalon.composer.tutorial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvania.katalon.application.utils.ApplicationContext;
import com.evvania.katalon.composer.components.util.ComponentFinder;
import com.evvania.katalon.composer.helpers.KatalonPartHelper;
import com.evvania.katalon.composer.helpers.PartHelper;
import com.evvania.katalon.composer.preferences.TutorialPreferenceStore;
import com.evvania.katalon.entity.project.ProjectType;
import com.evvania.katalon.session.core.model.LicenseType;
import com.evvania.katalon.tests.ActivatedSession;
import com.evvania.katalon.tests.Projects;
import com.evvania.katalon.tests.Ui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class TutorialPartTest {

    /**
     * JUnit 5 creates a new instance for each test method, so every test gets its own user.
     */
    private final String user = "tutorial-tester-" + System.nanoTime();

    private ActivatedSession session;

    @BeforeEach
    public void signIn() {
        Ui.activateMainWindow();
        ApplicationContext.getInstance().setUserEmail(user);
    }

    @AfterEach
    public void cleanUp() throws Exception {
        // The session is created inside each test, so it is still null if a test fails before its
        // first line completes.
        if (session != null) {
            session.close();
        }
        Projects.closeAndDelete();
        PartHelper.hidePart(KatalonPartHelper.getTutorialsPart());
        ApplicationContext.getInstance().setUserEmail(null);
    }

    @Test
    public void tutorialsCommandListsTheProjectTypesTutorialsAndMarkAsReadIsSaved() throws Exception {
        session = new ActivatedSession(LicenseType.ENTERPRISE, false);
        Projects.open(ProjectType.WEBUI);
        assertTrue(runTutorialsCommand("", "false"));

        MPart part = KatalonPartHelper.getTutorialsPart();
        assertTrue(part.getParent().isVisible());
        assertEquals("Tutorials", part.getLabel());
        assertTrue(part.getIconURI().endsWith("/icons/tutorial/tutorial_part.png"));
        Composite composite = (Composite) part.getWidget();
        Control card = (Control) ComponentFinder.findByText(composite, "Run the test");
        // With a Web UI project open, the part lists that project's tutorials, including "Run the
        // test".
        assertTrue(card.isVisible());

        click(card);
        Browser details = ComponentFinder.findByType(composite, Browser.class);
        // Polls the browser until the #content element holds the tutorial heading. The script
        // returns an empty string while the element is missing, so the wait keeps polling instead
        // of failing.
        Ui.waitUntil(() -> String.valueOf(details.evaluate("var content = document.getElementById('content');"
                + " return content ? content.innerHTML : '';")).contains("<h1>Run the test</h1>"));
        click((Control) ComponentFinder.findByText(composite, "Mark as read"));

        List<Tutorial> saved = TutorialPreferenceStore.getTutorialCollection(user).getWebUITutorials();
        // "Run the test" is the second Web UI tutorial. Only it is marked read, and the first one
        // stays unread.
        assertFalse(saved.get(0).isRead());
        assertTrue(saved.get(1).isRead());
        // Syncing again for the same user still reports the tutorial as read.
        assertTrue(TutorialCollection.syncWithRemote(user).getWebUITutorials().get(1).isRead());
    }

    @Test
    public void withAllTutorialsReadTheOverviewOpensInsteadOfTheFirstUnreadOne() throws Exception {
        session = new ActivatedSession(LicenseType.TRIAL, false);
        Projects.open(ProjectType.MOBILE);
        TutorialCollection collection = TutorialCollection.syncWithRemote(user);
        collection.getMobileTutorials().forEach(tutorial -> tutorial.setRead(true));
        // a list missing from the stored collection: the others are still carried over, and it counts as completed
        collection.setDesktopTutorials(null);
        TutorialPreferenceStore.saveTutorialCollection(collection);
        assertTrue(TutorialCollection.syncWithRemote(user).getMobileTutorials().get(0).isRead());
        // With the desktop list set to null, the desktop type counts as completed, as the existing
        // comment says.
        assertTrue(collection.isCompleted(ProjectType.DESKTOP));

        // The type and auto-open flag are given in upper case here.
        assertTrue(runTutorialsCommand("MOBILE", "TRUE"));

        Composite composite = (Composite) KatalonPartHelper.getTutorialsPart().getWidget();
        Browser details = ComponentFinder.findByType(composite, Browser.class);
        // With every mobile tutorial read, the details browser stays hidden and the overview card
        // is shown instead.
        Ui.waitUntil(() -> !details.isVisible());
        assertTrue(((Control) ComponentFinder.findByText(composite, "Connect a device")).isVisible());
        assertTrue(collection.isCompleted(ProjectType.MOBILE));
        // The web UI list was not touched, so it is not completed.
        assertFalse(collection.isCompleted(ProjectType.WEBUI));
    }

    @Test
    public void tutorialsNeedAnOpenProjectAndAnOnlineLicence() throws Exception {
        session = new ActivatedSession(LicenseType.ENTERPRISE, false);
        // With no project open, the command cannot execute.
        assertFalse(runTutorialsCommand("", "false"));
        session.close();
        session = new ActivatedSession(LicenseType.ENTERPRISE, true);
        Projects.open(ProjectType.WEBUI);
        // An offline licence also blocks the command, even with a project open.
        assertFalse(runTutorialsCommand("", "false"));
        // Neither refused run stored a collection for this user.
        assertNull(TutorialPreferenceStore.getTutorialCollection(user));
    }

    private static boolean runTutorialsCommand(String projectType, String autoOpen) {
        IEclipseContext context = PlatformUI.getWorkbench().getService(MApplication.class).getContext()
                .getActiveLeaf();
        Map<String, Object> parameters = new HashMap<>();
        parameters.put(KatalonPartHelper.PROJECT_TYPE_PARAMETER_ID, projectType);
        parameters.put(KatalonPartHelper.AUTO_OPEN_PARAMETER_ID, autoOpen);
        ParameterizedCommand command = context.get(ECommandService.class)
                .createCommand(KatalonPartHelper.TUTORIALS_COMMAND_ID, parameters);
        EHandlerService handlerService = context.get(EHandlerService.class);
        // Returns false without executing when the handler refuses, so tests can assert on when
        // the command is enabled. After a run, the part must exist.
        if (!handlerService.canExecute(command)) {
            return false;
        }
        handlerService.executeHandler(command);
        assertNotNull(KatalonPartHelper.getTutorialsPart());
        return true;
    }

    /**
     * Sends a left-button MouseDown straight to the control's listeners, with no real pointer
     * event.
     */
    private static void click(Control control) {
        Event event = new Event();
        event.button = 1;
        control.notifyListeners(SWT.MouseDown, event);
    }
}
