/*
 * Drives the first-project, workspace and three BDD tours in a live workbench, entirely on the UI
 * thread. Each test fires a tour's command through the active context's services, waits with
 * Ui.waitUntil for the next visible GuidingPopover or the highlight overlay, and sends clicks to
 * widgets directly as SWT events. Runtime exceptions the display reports during a test are
 * collected and fail it in tearDown, once no launcher is still running.
 */
package com.evvania.katalon.composer.tour;

import static com.evvania.katalon.composer.tour.GuidedTourTest.overview;
import static com.evvania.katalon.composer.tour.GuidedTourTest.profile;
import static com.evvania.katalon.composer.tour.GuidedTourTest.whenOpen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvania.katalon.composer.components.impl.overlay.GuidingPopover;
import com.evvania.katalon.composer.components.impl.overlay.HighlightOverlay;
import com.evvania.katalon.composer.components.util.ComponentDataUtil;
import com.evvania.katalon.composer.components.util.ComponentFinder;
import com.evvania.katalon.composer.components.util.ShellManager;
import com.evvania.katalon.composer.handlers.OpenQuickStartPageHandler;
import com.evvania.katalon.composer.helpers.PartHelper;
import com.evvania.katalon.composer.project.template.SampleProjectProvider;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.execution.launcher.manager.LauncherManager;
import com.evvania.katalon.session.core.model.LicenseType;
import com.evvania.katalon.tests.ActivatedSession;
import com.evvania.katalon.tests.Projects;
import com.evvania.katalon.tests.Ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The tours that point at the explorer, the editors, Run and the console, run from their commands on the BDD
 * sample project (the first-project tour on no project) and driven through their popovers.
 */
public class IdeToursTest {

    private final MApplication application = PlatformUI.getWorkbench().getService(MApplication.class);

    /**
     * Filled by the display's runtime exception handler during a test and checked empty in
     * tearDown.
     */
    private final List<RuntimeException> errors = new ArrayList<>();

    /**
     * The display's previous handler, restored in tearDown before the errors are checked.
     */
    private Consumer<RuntimeException> workbenchHandler;

    private ActivatedSession session;

    @BeforeEach
    public void setUp() {
        session = new ActivatedSession(LicenseType.ENTERPRISE, false);
        application.getChildren().get(0).getContext().activate();
        // an error in a tour's step or in what it drives fails the test
        workbenchHandler = Display.getCurrent().getRuntimeExceptionHandler();
        Display.getCurrent().setRuntimeExceptionHandler(errors::add);
    }

    @AfterEach
    public void tearDown() throws Exception {
        // Waits for any run a tour started to end before the errors are checked, so exceptions
        // during that run are counted too.
        Ui.waitUntil(() -> !LauncherManager.getInstance().isAnyLauncherRunning());
        Display.getCurrent().setRuntimeExceptionHandler(workbenchHandler);
        assertTrue(errors.isEmpty(), errors.toString());
        Shell overview = overview();
        if (overview != null) {
            overview.dispose();
        }
        Projects.closeAndDelete();
        // After the project is closed, waits until the main shell shows a New Project widget again
        // before the session is closed.
        Ui.waitUntil(() -> newProjectButton() != null);
        session.close();
    }

    @Test
    public void firstProjectTourFromTheExplorersNewProjectButtonCreatesTheProject() {
        execute("com.evvania.katalon.command.tour.openFirstProject");
        // Passing null accepts whichever popover shows first.
        GuidingPopover popover = waitForPopover(null);
        click(newProjectButton());
        createProjectInTheDialog(popover);
        assertTrue(ProjectController.getInstance().getCurrentProject().getName().startsWith("My First Project"));
    }

    @Test
    public void firstProjectTourWithoutTheExplorerStartsAtTheNewProjectDialog() {
        // The explorer is hidden so the tour has no New Project button to point at; finally shows
        // it again even if the test fails.
        MPart explorer = PartHelper.findPart("com.evvania.katalon.part.explorer");
        PartHelper.hidePart(explorer);
        try {
            execute("com.evvania.katalon.command.tour.openFirstProject");
            createProjectInTheDialog(null);
        } finally {
            PartHelper.showPart(explorer);
        }
    }

    /**
     * Gives null while no widget in the main shell has that text, which the teardown wait relies
     * on.
     */
    private static Widget newProjectButton() {
        return ComponentFinder.find(ShellManager.getMainShell(),
                widget -> "New Project".equals(ComponentDataUtil.getText(widget)));
    }

    private void createProjectInTheDialog(GuidingPopover previous) {
        // previous excludes the popover already seen, so this waits for the dialog step's own
        // popover.
        waitForPopover(previous);
        Shell dialog = ComponentFinder.findShell("New Project");
        // The name field must already hold a default starting with My First Project.
        assertTrue(ComponentFinder.findByType(dialog, Text.class).getText().startsWith("My First Project"));
        click(ComponentFinder.findByTypeAndText(dialog, Button.class, "OK"));
        Ui.waitUntil(() -> overview() != null);
        assertTrue(profile().hasCompletedTour(QuickStartTourType.CREATE_FIRST_PROJECT.name()));
    }

    @Test
    public void workspaceTourHighlightsTheToolbarExplorerWalkthroughAndResultArea() throws Exception {
        openBddSample();
        new OpenQuickStartPageHandler().execute(QuickStartTourType.BDD_TESTING);
        runWorkspaceTourToItsEnd();

        // with the Tests Explorer closed, its step highlights nothing and the tour goes on
        MPart explorer = PartHelper.findPart("com.evvania.katalon.part.explorer");
        PartHelper.hidePart(explorer);
        try {
            runWorkspaceTourToItsEnd();
        } finally {
            PartHelper.showPart(explorer);
        }
    }

    @Test
    public void featureFileTourRunsTheDivideFeature() throws Exception {
        openBddSample();
        execute("com.evvania.katalon.command.tour.bddFeatureFile");
        GuidingPopover popover = next(null);
        popover = next(popover);
        popover = next(popover);
        // The fourth step is advanced by clicking Run instead of Next, then two more steps follow.
        waitForPopover(popover);
        click(runToolItem());
        popover = next(popover);
        popover = next(popover);
        assertFinished(QuickStartTourType.BDD_TESTING_FEATURE_FILE);
    }

    @Test
    public void defineStepsTourShowsTheDivideStepDefinitions() throws Exception {
        openBddSample();
        execute("com.evvania.katalon.command.tour.bddDefineSteps");
        GuidingPopover popover = null;
        // Four steps, each advanced through its Next or Clap! button.
        for (int step = 0; step < 4; step++) {
            popover = next(popover);
        }
        assertFinished(QuickStartTourType.BDD_TESTING_STEP_DEFINITION);
    }

    @Test
    public void runTourRunsTheVerifyDivideTestCaseFromTheRunMenu() throws Exception {
        openBddSample();
        execute("com.evvania.katalon.command.tour.bddRun");
        GuidingPopover popover = null;
        for (int step = 0; step < 3; step++) {
            popover = next(popover);
        }
        popover = waitForPopover(popover);
        ToolItem run = runToolItem();
        // An ARROW detail on a drop-down tool item's selection opens its menu instead of running.
        Event arrow = new Event();
        arrow.detail = SWT.ARROW;
        run.notifyListeners(SWT.Selection, arrow);
        Menu menu = ComponentFinder.findByTypeAndText(run, Menu.class, "Run");
        Ui.waitUntil(menu::isVisible);
        // Picks the menu's first item; notifying it does not close the menu, so it is hidden by
        // hand.
        menu.getItems()[0].notifyListeners(SWT.Selection, new Event());
        menu.setVisible(false);
        next(popover);
        assertFinished(QuickStartTourType.BDD_TESTING_ADDING_TO_TEST_CASE);
    }

    private void runWorkspaceTourToItsEnd() {
        execute("com.evvania.katalon.command.tour.katalonWorkspace");
        // The workspace tour advances through MouseUp events on its highlight overlay rather than
        // popovers; after four of them the overlay must be disposed.
        Ui.waitUntil(() -> overlay() != null && overlay().isVisible());
        HighlightOverlay overlay = overlay();
        for (int step = 0; step < 4; step++) {
            overlay.notifyListeners(SWT.MouseUp, new Event());
            // Lets 200 ms go by in Ui.waitUntil before the next click.
            spin(200);
        }
        assertTrue(overlay.isDisposed());
    }

    private static void assertFinished(QuickStartTourType tourType) {
        Ui.waitUntil(() -> overview() != null);
        assertTrue(profile().hasCompletedTour(tourType.name()));
    }

    private static void openBddSample() throws Exception {
        assertTrue(SampleProjectProvider.getInstance().createFirstBDDSampleProject());
        // The sample counts as open once a widget with the text Include appears in the main shell.
        Ui.waitUntil(() -> ComponentFinder.findByText(ShellManager.getMainShell(), "Include") != null);
    }

    private static ToolItem runToolItem() {
        return (ToolItem) ComponentFinder.findByTypeAndText(ShellManager.getMainShell(), ToolItem.class, "/Run.*/");
    }

    /**
     * Waits for the next step's popover and clicks its Next button.
     */
    private static GuidingPopover next(GuidingPopover previous) {
        GuidingPopover popover = waitForPopover(previous);
        // A button reading Clap! is accepted as well as one reading Next.
        click(ComponentFinder.findByTypeAndText(popover, Button.class, "/Next|Clap!/"));
        return popover;
    }

    private static GuidingPopover waitForPopover(GuidingPopover previous) {
        // One-element array so the lambda can hand the found shell out.
        GuidingPopover[] found = new GuidingPopover[1];
        Ui.waitUntil(() -> {
            for (Shell shell : Display.getCurrent().getShells()) {
                // A popover is new only if it is a different shell object from previous; null
                // matches any visible popover.
                if (shell instanceof GuidingPopover && shell != previous && shell.isVisible()) {
                    found[0] = (GuidingPopover) shell;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static HighlightOverlay overlay() {
        return GuidedTourTest.overlay();
    }

    private static void click(Widget widget) {
        assertNotNull(widget);
        // A Canvas is clicked with MouseUp and any other widget with Selection, so widgets found
        // by text alone, such as the New Project one, get the event they act on.
        widget.notifyListeners(widget instanceof Canvas ? SWT.MouseUp : SWT.Selection, new Event());
    }

    private static void spin(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Spins through Ui.waitUntil until the time has passed.
        Ui.waitUntil(() -> System.currentTimeMillis() > end);
    }

    private void execute(String commandId) {
        // Same as in the other tour test: services come from the active leaf context, and the
        // command is created without parameters.
        IEclipseContext context = application.getContext().getActiveLeaf();
        ParameterizedCommand command = context.get(ECommandService.class).createCommand(commandId, null);
        context.get(EHandlerService.class).executeHandler(command);
    }
}
