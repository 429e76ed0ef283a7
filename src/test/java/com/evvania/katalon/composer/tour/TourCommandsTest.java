/*
 * Runs the commands of the Tours menu through the e4 command and handler services and checks what
 * each tour leaves behind: completed tours in the user profile, tracked tour actions,
 * QUICK_START/RELOAD events and the overview shell. Each test gets a fresh enterprise session and
 * an empty tracking record. Dialog answers are queued with whenOpen before the command is
 * executed, so they are in place when the tour opens its shells. setUp activates the main window's
 * context so that execute resolves handlers as a menu click would, and tearDown undoes the
 * subscription, shell, BDD flag, project and session.
 */
package com.evvania.katalon.composer.tour;

import static com.evvania.katalon.composer.tour.GuidedTourTest.overview;
import static com.evvania.katalon.composer.tour.GuidedTourTest.profile;
import static com.evvania.katalon.composer.tour.GuidedTourTest.tracked;
import static com.evvania.katalon.composer.tour.GuidedTourTest.whenOpen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvania.katalon.composer.components.util.ComponentFinder;
import com.evvania.katalon.composer.helpers.PartHelper;
import com.evvania.katalon.composer.testops.service.AnalyticsSettingStore;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.dal.fileservice.FileServiceConstant;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.entity.project.ProjectType;
import com.evvania.katalon.session.core.model.License;
import com.evvania.katalon.session.core.model.LicenseType;
import com.evvania.katalon.session.core.model.Organization;
import com.evvania.katalon.session.core.model.UserInfo;
import com.evvania.katalon.tests.ActivatedSession;
import com.evvania.katalon.tests.Projects;
import com.evvania.katalon.tests.Ui;
import com.evvania.katalon.util.TourUtil;
import com.katalon.tracking.service.RecordingTrackingService;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.commands.MHandler;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.menu.MHandledMenuItem;
import org.eclipse.e4.ui.model.application.ui.menu.MMenu;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.event.EventHandler;

/**
 * The tours of the Tours menu that need no other IDE element, run from their commands.
 */
public class TourCommandsTest {

    private final MApplication application = PlatformUI.getWorkbench().getService(MApplication.class);

    private final IEventBroker eventBroker = PlatformUI.getWorkbench().getService(IEventBroker.class);

    /**
     * Holds the DATA property of every QUICK_START/RELOAD event in arrival order. Tests only ask
     * contains or isEmpty, so order and duplicates do not matter.
     */
    private final List<Object> reloads = new ArrayList<>();

    /**
     * Kept as a field because unsubscribe in tearDown needs the same handler instance that was
     * subscribed.
     */
    private final EventHandler reloadRecorder = event -> reloads.add(event.getProperty(IEventBroker.DATA));

    /**
     * Not final because analyzeTourWithoutIntegration swaps in another session, and tearDown must
     * close whichever one is current.
     */
    private ActivatedSession session;

    @BeforeEach
    public void setUp() throws Exception {
        // Enterprise licence, not offline.
        session = new ActivatedSession(LicenseType.ENTERPRISE, false);
        // Removes events recorded by earlier tests, so tracked() can only see this test's tour
        // actions.
        Files.deleteIfExists(RecordingTrackingService.getRecordFile());
        eventBroker.subscribe("QUICK_START/RELOAD", reloadRecorder);
        // the main window is the active one, as when its menu is used
        application.getChildren().get(0).getContext().activate();
    }

    @AfterEach
    public void tearDown() throws Exception {
        eventBroker.unsubscribe(reloadRecorder);
        // Some tours leave the overview open. Disposing it stops the next test's wait for
        // overview() != null from passing on a stale shell.
        Shell overview = overview();
        if (overview != null) {
            overview.dispose();
        }
        // The BDD test can switch this flag on, and it would otherwise carry over to later tests.
        TourUtil.setIsUsingBDDSampleProject(false);
        Projects.closeAndDelete();
        session.close();
    }

    @Test
    public void everyTourHandlerIsACommandOfTheToursMenu() throws Exception {
        EModelService modelService = application.getContext().get(EModelService.class);
        // Takes the first Tours menu found in the main menu. get(0) throws if the menu is absent.
        MMenu menu = modelService.findElements(application, "com.evvania.katalon.menu.tours", MMenu.class, null,
                EModelService.IN_MAIN_MENU).get(0);
        List<String> handled = new ArrayList<>();
        // Every menu child is cast to MHandledMenuItem, so a separator or any other item type in
        // the Tours menu would fail this test.
        for (Object child : menu.getChildren()) {
            String commandId = ((MHandledMenuItem) child).getCommand().getElementId();
            for (MHandler handler : application.getHandlers()) {
                if (handler.getCommand().getElementId().equals(commandId)) {
                    handled.add(handler.getContributionURI().substring(handler.getContributionURI().lastIndexOf('/') + 1));
                }
            }
        }
        // The false flag lists only classes directly in the tour package of KatalonTour's bundle,
        // not in its subpackages.
        List<URL> classes = Collections.list(FrameworkUtil.getBundle(KatalonTour.class)
                .findEntries("com/evvania/katalon/composer/tour", "*.class", false));
        int handlers = 0;
        for (URL entry : classes) {
            // Turns an entry path into a class name, e.g.
            // "/com/evvania/katalon/composer/tour/X.class" becomes
            // "com.evvania.katalon.composer.tour.X".
            String name = entry.getPath().substring(1).replace(".class", "").replace('/', '.');
            // A class counts as a handler once if any of its public methods carries @Execute. The
            // break stops a second annotated method from counting it again.
            for (Method method : Class.forName(name).getMethods()) {
                if (method.isAnnotationPresent(Execute.class)) {
                    assertTrue(handled.contains(name), name);
                    handlers++;
                    break;
                }
            }
        }
        // Every @Execute class must be in handled, and the counts must be equal. Together these
        // mean the menu's handlers are exactly those classes, each bound once.
        assertEquals(handlers, handled.size());
    }

    @Test
    public void mobileTourRecordsItsCompletionRefreshesTheQuickStartPageAndOpensTheOverview() {
        execute("com.evvania.katalon.command.tour.mobileTesting");

        Ui.waitUntil(() -> overview() != null);
        // Finishing the mobile tour also marks the generic testing tour as completed.
        assertTrue(profile().hasCompletedTour(QuickStartTourType.MOBILE_TESTING.name()));
        assertTrue(profile().hasCompletedTour(QuickStartTourType.GENERIC_TESTING.name()));
        // The reload sent at the end names TEST_PLANNING, not the mobile type itself.
        Ui.waitUntil(() -> reloads.contains(QuickStartTourType.TEST_PLANNING));
        assertTrue(tracked(QuickStartTourType.MOBILE_TESTING, "tour_action", "action", TourAction.END.name()));
    }

    @Test
    public void genericTourGoesBackOrOpensTheQuickStartPageOfTheChosenType() {
        // Back on the type chooser still ends the tour, as the tracked END action shows, but sends
        // no reload.
        whenOpen("Choose a testing type", shell -> press(shell, "Back"));
        execute("com.evvania.katalon.command.tour.genericTesting");
        Ui.waitUntil(() -> tracked(QuickStartTourType.GENERIC_TESTING, "tour_action", "action", TourAction.END.name()));
        assertTrue(reloads.isEmpty());

        // the first type, web testing, is chosen by default
        whenOpen("Choose a testing type", shell -> press(shell, "Continue"));
        execute("com.evvania.katalon.command.tour.genericTesting");
        // Continue sends a reload for the chosen type.
        Ui.waitUntil(() -> reloads.contains(QuickStartTourType.WEB_TESTING));
        MPart quickStart = PartHelper.findPart("com.evvania.katalon.part.quickStart");
        // The quick start part stores the chosen type's name as its container data.
        assertEquals(QuickStartTourType.WEB_TESTING.name(), quickStart.getContainerData());
        assertFalse(TourUtil.isUsingBDDSampleProject());
    }

    @Test
    public void genericTourForBddOpensTheBddSampleProjectOnlyWhenTheUserAgreesToSave() {
        whenOpen("Choose a testing type", TourCommandsTest::chooseBdd);
        // A one-element array, because the lambda cannot assign a local variable.
        boolean[] askedToSave = { false };
        whenOpen("Open the BDD sample project", shell -> {
            askedToSave[0] = true;
            press(shell, "Back");
        });
        execute("com.evvania.katalon.command.tour.genericTesting");
        // Waits both for the save question to be asked and for its shell to close, so the
        // assertion below runs after the dialog has been answered.
        Ui.waitUntil(() -> askedToSave[0] && ComponentFinder.findShell("Open the BDD sample project") == null);
        // Declining to save leaves no project open.
        assertNull(ProjectController.getInstance().getCurrentProject());

        whenOpen("Choose a testing type", TourCommandsTest::chooseBdd);
        whenOpen("Open the BDD sample project", shell -> press(shell, "Save and continue"));
        execute("com.evvania.katalon.command.tour.genericTesting");
        Ui.waitUntil(() -> reloads.contains(QuickStartTourType.BDD_TESTING));
        ProjectEntity project = ProjectController.getInstance().getCurrentProject();
        // The sample project is copied to disk, including this feature file.
        assertTrue(new File(project.getFolderLocation(), "Include/features/operations/Divide.feature").isFile());
        assertNotNull(PartHelper.findPart("com.evvania.katalon.part.quickStart"));
        // Neither BDD run records an END action for the generic tour, unlike pressing Back on the
        // chooser.
        assertFalse(tracked(QuickStartTourType.GENERIC_TESTING, "tour_action", "action", TourAction.END.name()));
    }

    @Test
    public void analyzeTourWithATeamAndProjectRecordsCompletionAndOpensTheOverview() throws Exception {
        ProjectEntity project = Projects.open(ProjectType.WEBUI);
        // testops.json is written in the project's settings folder with integration enabled, team
        // 12 and project 34.
        File settings = new File(FileServiceConstant.getSettingsFolderLocation(project.getFolderLocation()),
                "testops.json");
        // The settings folder may not exist yet in a freshly opened project.
        settings.getParentFile().mkdirs();
        Files.writeString(settings.toPath(),
                "{\"integrationEnabled\":true,\"team\":{\"id\":12},\"project\":{\"id\":34}}", StandardCharsets.UTF_8);

        execute("com.evvania.katalon.command.tour.analyzeTesting");

        Ui.waitUntil(() -> overview() != null);
        assertTrue(profile().hasCompletedTour(QuickStartTourType.ANALYZE_TEST_ACTIVITIES.name()));
        // Like the integration case below, a finished analyze tour reloads the quick start page
        // for TEST_CLOUD_TESTING.
        Ui.waitUntil(() -> reloads.contains(QuickStartTourType.TEST_CLOUD_TESTING));
        Ui.waitUntil(() -> tracked(QuickStartTourType.ANALYZE_TEST_ACTIVITIES, "tour_action", "action",
                TourAction.END.name()));
    }

    @Test
    public void analyzeTourWithoutIntegrationIntegratesTheProjectInTestOpsAndRecordsCompletion() throws Exception {
        // The old registration is closed first. Both sessions rank Integer.MAX_VALUE, and OSGi
        // breaks equal rankings by the lower service id, so the older session would otherwise stay
        // in use.
        session.close();
        // The user belongs to one organization, id 5, which the tour uses when it integrates the
        // project.
        session = new ActivatedSession(new License(LicenseType.ENTERPRISE, null, null, false, null), null,
                new UserInfo(List.of(new Organization(5L, "Organization", null, null, null))));
        Projects.open(ProjectType.WEBUI);
        // A freshly opened project starts without TestOps integration.
        assertFalse(AnalyticsSettingStore.getStore().isIntegrationEnabled());

        execute("com.evvania.katalon.command.tour.analyzeTesting");

        Ui.waitUntil(() -> reloads.contains(QuickStartTourType.TEST_CLOUD_TESTING));
        AnalyticsSettingStore store = AnalyticsSettingStore.getStore();
        // The tour enabled integration under organization 5, with the chosen project in the chosen
        // team.
        assertTrue(store.isIntegrationEnabled());
        assertEquals(5L, store.getOrganization().getId());
        assertEquals(store.getTeam().getId(), store.getProject().getTeamId());
        assertTrue(profile().hasCompletedTour(QuickStartTourType.ANALYZE_TEST_ACTIVITIES.name()));
        Ui.waitUntil(() -> overview() != null);
    }

    private void execute(String commandId) {
        // Uses the active leaf context so handlers are looked up from the window that setUp
        // activated. The command is created with no parameters.
        IEclipseContext context = application.getContext().getActiveLeaf();
        ParameterizedCommand command = context.get(ECommandService.class).createCommand(commandId, null);
        context.get(EHandlerService.class).executeHandler(command);
    }

    /**
     * Fires Selection on the first button whose text equals the given text, without a real pointer
     * event. It throws an AssertionError if no such button exists.
     */
    private static void press(Shell shell, String text) {
        for (Button button : ComponentFinder.findAllByType(shell,
                Button.class)) {
            if (text.equals(button.getText())) {
                button.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * Selects and fires every button whose text starts with "BDD", then presses Continue.
     */
    private static void chooseBdd(Shell shell) {
        for (Button option : ComponentFinder.findAllByType(shell,
                Button.class)) {
            if (option.getText().startsWith("BDD")) {
                option.setSelection(true);
                option.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
            }
        }
        press(shell, "Continue");
    }
}
