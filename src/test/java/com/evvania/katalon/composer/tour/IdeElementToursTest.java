/*
 * Drives five guided tours end to end in a live workbench, one test each, plus one test where the
 * planning tour is refused. Each test opens a project of the right type, writes any files the tour
 * needs and fires the tour's command through the active context's command and handler services. It
 * then hands a scripted user to asUser, which runs the script on a separate thread while the UI
 * thread keeps dispatching events. The script waits for each popover by its text, reads and edits
 * widgets through ui (synchronous calls onto the UI thread) and presses them through click (posted
 * asynchronously, so a modal dialog it opens cannot stall the script). Afterwards the test checks
 * the profile's completed-tour record and the files or clipboard the tour produced, or, for the
 * refused tour, that no overlay is left.
 */
package com.evvania.katalon.composer.tour;

import static com.evvania.katalon.composer.tour.GuidedTourTest.overview;
import static com.evvania.katalon.composer.tour.GuidedTourTest.profile;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.evvania.katalon.composer.components.impl.constants.ComposerComponentsImplMessageConstants;
import com.evvania.katalon.composer.components.impl.overlay.GuidingPopover;
import com.evvania.katalon.composer.components.impl.overlay.HighlightOverlay;
import com.evvania.katalon.composer.components.util.ComponentDataUtil;
import com.evvania.katalon.composer.components.util.ComponentFinder;
import com.evvania.katalon.composer.components.util.ShellManager;
import com.evvania.katalon.composer.quickstart.QuickRecordGuidingDialogV2;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.entity.project.ProjectType;
import com.evvania.katalon.entity.testcase.TestCaseEntity;
import com.evvania.katalon.session.core.model.LicenseType;
import com.evvania.katalon.tests.ActivatedSession;
import com.evvania.katalon.tests.Projects;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The tours that point at the recorder, the test suites, the console-mode command and the imports, run from their
 * commands and followed step by step as a user would (the user's part runs on its own thread, so that modal
 * dialogs do not hold it up).
 */
public class IdeElementToursTest {

    /**
     * The workbench's application model; its first window context is activated before each test,
     * and execute reads services from its active leaf.
     */
    private final MApplication application = PlatformUI.getWorkbench().getService(MApplication.class);

    private ActivatedSession session;

    /**
     * Set by each test; fixture files are written under its folder before the tour, and result
     * files are read from it afterwards.
     */
    private ProjectEntity project;

    @BeforeEach
    public void setUp() {
        session = new ActivatedSession(LicenseType.ENTERPRISE, false);
        // Activating the first window's context makes it the active leaf that execute resolves the
        // command and handler services from.
        application.getChildren().get(0).getContext().activate();
    }

    @AfterEach
    public void tearDown() throws Exception {
        for (Shell shell : ShellManager.getShells()) {
            // && binds tighter than ||, so a HighlightOverlay is disposed even when it is hidden
            // or has a parent, while other shells go only if visible, top-level and not the main
            // shell.
            if (shell != ShellManager.getMainShell() && shell.getParent() == null && shell.isVisible()
                    || shell instanceof HighlightOverlay) {
                shell.dispose();
            }
        }
        Projects.closeAndDelete();
        session.close();
    }

    @Test
    public void webTestingTourRecordsSavesAndRunsATestCase() throws Exception {
        project = Projects.open(ProjectType.WEBUI);
        execute("com.evvania.katalon.command.tour.webTesting");
        // Each popover call blocks until a popover with that text is visible, so every action
        // below is taken only once the tour has reached that step.
        asUser(() -> {
            popover("open Web Recorder");
            click(ui(() -> ComponentFinder.findByTypeAndText(ShellManager.getMainShell(), ToolItem.class,
                    "Record Web")));
            popover("what website");
            // Looked up only after the recorder's first popover shows, so the dialog is already
            // open.
            Shell recorder = ui(ShellManager::getWebRecorderDialog);
            type(recorder, "URL", "http://localhost/");
            next("Next");
            popover("click on the [Record] button");
            click(ui(() -> ComponentFinder.findByTypeAndText(recorder, ToolItem.class, "Record")));
            // Starting the recording brings up a tip dialog, recognised by its shell data being a
            // QuickRecordGuidingDialogV2, which the script dismisses before adding steps.
            Shell tip = await(() -> find(shell -> shell.getData() instanceof QuickRecordGuidingDialogV2));
            click(button(tip, "Got it"));
            // Adds three steps by element name; the checks at the end expect password.rs and a
            // reference to Object Repository/login, derived from these names.
            for (String element : new String[] { "username", "password", "login" }) {
                type(recorder, "Element", element);
                click(button(recorder, "Add Step"));
            }
            popover("stop recording");
            click(ui(() -> ComponentFinder.findByTypeAndText(recorder, ToolItem.class, "Stop recording")));
            popover("Save Script");
            click(button(recorder, "Save Script"));
            popover("Object Repository");
            click(button(ui(ShellManager::getTestObjectsSavingDialog), "OK"));
            popover("Give it a name");
            Shell saveDialog = ui(ShellManager::getTestCaseSavingDialog);
            type(saveDialog, "Name", "Login");
            click(button(saveDialog, "OK"));
            // These two steps are matched by their button text alone, since next waits for any
            // visible popover that has the button.
            next("I see it!");
            next("I got it!");
            popover("run this test");
            click(ui(() -> ComponentFinder.findByTypeAndText(ShellManager.getMainShell(), ToolItem.class, "/Run.*/")));
            popover("check the results");
            next("Next");
            // The script ends once overview() gives a non-null value, which await polls for.
            await(() -> overview());
        });
        // Completion is recorded under the enum constant's name.
        assertTrue(profile().hasCompletedTour(QuickStartTourType.WEB_TESTING.name()));
        String testCase = new TestCaseEntity(new File(project.getFolderLocation(), "Test Cases/Login.tc"), project)
                .getScript();
        // The saved Login script must open the URL typed into the recorder and find the recorded
        // login object.
        assertTrue(testCase.contains("WebUI.navigateToUrl('http://localhost/')"), testCase);
        assertTrue(testCase.contains("findTestObject('Object Repository/login')"), testCase);
        assertTrue(new File(project.getFolderLocation(), "Object Repository/password.rs").isFile());
    }

    @Test
    public void testPlanningTourCreatesASuiteAddsATestCaseAndRunsIt() throws Exception {
        project = Projects.open(ProjectType.WEBUI);
        // A minimal test case so the Test Case Browser has an entry to check.
        Files.writeString(new File(project.getFolderLocation(), "Test Cases/Login.tc").toPath(),
                "<TestCaseEntity><name>Login</name><script>WebUI.openBrowser('')</script></TestCaseEntity>");
        execute("com.evvania.katalon.command.tour.testPlanning");
        asUser(() -> {
            popover("Test Suites");
            click(ui(() -> {
                // The Test Suite item is taken from the menu of the Tree that findByType returns
                // and pressed without showing the menu.
                Tree tree = ComponentFinder.findByType(ShellManager.getMainShell(), Tree.class);
                return ComponentFinder.findByTypeAndText(tree.getMenu(), MenuItem.class, "Test Suite");
            }));
            popover("Give your suite a name");
            Shell newDialog = ui(() -> ComponentFinder.findShell("New"));
            type(newDialog, "Name", "Smoke");
            click(button(newDialog, "OK"));
            popover("add some test cases");
            click(ui(() -> ComponentFinder.findByTypeAndText(ComponentFinder.findByTypeAndText(
                    ShellManager.getMainShell(), Composite.class, "Smoke"), ToolItem.class, "Add")));
            popover("Select all the test cases");
            Shell browser = ui(() -> ComponentFinder.findShell("Test Case Browser"));
            // setChecked fires no event, so a Selection event with detail CHECK is sent to the
            // tree, as a click on the checkbox would send; the tree's first top-level item is
            // used.
            ui(() -> {
                TreeItem item = ComponentFinder.findByType(browser, Tree.class).getItem(0);
                item.setChecked(true);
                Event event = new Event();
                event.detail = SWT.CHECK;
                event.item = item;
                item.getParent().notifyListeners(SWT.Selection, event);
                return item;
            });
            click(button(browser, "OK"));
            popover("Execution Information");
            ui(() -> {
                // This label is pressed with a MouseDown event rather than a Selection, sent
                // synchronously on the UI thread.
                ComponentFinder.findByTypeAndText(ShellManager.getMainShell(), Label.class, "Execution Information")
                        .notifyListeners(SWT.MouseDown, new Event());
                return true;
            });
            popover("timing issues");
            next("Next");
            popover("retry strategies");
            next("Next");
            popover("run your test suite");
            click(ui(() -> ComponentFinder.findByTypeAndText(ShellManager.getMainShell(), ToolItem.class, "/Run.*/")));
            popover("it's done");
            next("Next");
            next(">> Learn more");
            await(() -> overview());
        });
        assertTrue(profile().hasCompletedTour(QuickStartTourType.TEST_PLANNING.name()));
        String testSuite = Files.readString(new File(project.getFolderLocation(), "Test Suites/Smoke.ts").toPath());
        // The new suite file must list the Login test case written before the tour.
        assertTrue(testSuite.contains("<testCaseId>Test Cases/Login</testCaseId>"), testSuite);
    }

    @Test
    public void testPlanningTourIsRefusedWithoutTheFeatureOnceTheProjectHoldsTheLimitOfSuites() throws Exception {
        project = Projects.open(ProjectType.WEBUI);
        // Writes five suite files, Suite0.ts to Suite4.ts, before the tour starts; with them
        // present the tour is expected to show the restriction dialog instead of starting.
        for (int i = 0; i < 5; i++) {
            Files.writeString(new File(project.getFolderLocation(), "Test Suites/Suite" + i + ".ts").toPath(),
                    "<TestSuiteEntity/>");
        }
        execute("com.evvania.katalon.command.tour.testPlanning");
        asUser(() -> {
            // The refusal dialog is found by its title, the suite-creation restriction message.
            Shell refusal = await(() -> ComponentFinder.findShell(
                    ComposerComponentsImplMessageConstants.DIA_KSE_FEATURE_RESTRICT_UNLIMITED_TEST_SUITE_CREATIONS));
            // No highlight overlay may be showing while the refusal is open.
            assertNull(ui(GuidedTourTest::overlay));
            click(button(refusal, "OK"));
        });
        // Checked again on the test thread once the dialog is closed, so the tour did not start
        // after the refusal either.
        assertNull(GuidedTourTest.overlay());
    }

    @Test
    public void runtimeEngineTourGeneratesTheCommandAndEndsWithLearnMore() throws Exception {
        project = Projects.open(ProjectType.WEBUI);
        // One suite so the Test Suite Browser's table has a first row to select.
        Files.writeString(new File(project.getFolderLocation(), "Test Suites/Smoke.ts").toPath(), "<TestSuiteEntity/>");
        execute("com.evvania.katalon.command.tour.runtimeEngine");
        asUser(() -> {
            click(button(await(() -> ComponentFinder.findShell("Set up the Runtime Engine")), "I already have it"));
            popover("generate a command");
            click(ui(() -> ComponentFinder.findByText(ShellManager.getMainShell(), "Build CMD")));
            popover("Select your Test Suite");
            Shell builder = ui(() -> ComponentFinder.findShell("Generate Command for Console Mode"));
            click(button(builder, "Browse..."));
            popover("Click [OK]");
            Shell browser = ui(() -> ComponentFinder.findShell("Test Suite Browser"));
            ui(() -> {
                Table table = ComponentFinder.findByType(browser, Table.class);
                // Table.setSelection notifies no listeners, so the Selection event is sent by
                // hand.
                table.setSelection(0);
                table.notifyListeners(SWT.Selection, new Event());
                return table;
            });
            click(button(browser, "OK"));
            popover("WebDriver updates");
            next("Next");
            popover("generated command!");
            click(button(builder, "Generate Command"));
            popover("copy the generated command");
            click(button(ui(() -> ComponentFinder.findShell("Generated Command")), "Copy to Clipboard"));
            // Once the KRE prompt dialog shows, the script fires the learn-more command itself,
            // from the UI thread that owns the workbench contexts.
            await(() -> ComponentFinder.findShell("Open Command Prompt for KRE execution"));
            ui(() -> {
                execute("com.evvania.katalon.command.tour.learnMoreCicd");
                return true;
            });
            await(() -> overview());
            // Finishing the tour also closes the command builder.
            assertNull(ui(() -> ComponentFinder.findShell("Generate Command for Console Mode")));
        });
        assertTrue(profile().hasCompletedTour(QuickStartTourType.SET_UP_KRE.name()));
        // Read on the test's UI thread after asUser returns, where Display.getCurrent() is the
        // workbench display.
        Clipboard clipboard = new Clipboard(Display.getCurrent());
        String command = (String) clipboard.getContents(TextTransfer.getInstance());
        clipboard.dispose();
        // The command must name the suite picked in the browser and carry the driver auto-update
        // option shown at the WebDriver updates step.
        assertTrue(command.contains("-testSuitePath=\"Test Suites/Smoke\" -webui.autoUpdateDrivers=true"), command);
    }

    @Test
    public void genAiTourEndsWhenTheOpenApiImportOpensWhichImportsEachOperation() throws Exception {
        project = Projects.open(ProjectType.WEBSERVICE);
        File spec = new File(project.getFolderLocation(), "petstore.json");
        // One path with a GET that has an operationId and a POST without one; the checks expect
        // listPets.rs and POST_pets.rs under a Pets folder named from info.title.
        Files.writeString(spec.toPath(), "{\"info\":{\"title\":\"Pets\"},"
                + "\"servers\":[{\"url\":\"http://localhost/api\"}],"
                + "\"paths\":{\"/pets\":{\"get\":{\"operationId\":\"listPets\"},\"post\":{}}}}");
        execute("com.evvania.katalon.command.tour.introduceGenAI");
        asUser(() -> {
            popover("AI-API test generator");
            click(ui(() -> ComponentFinder.findByTypeAndText(ShellManager.getMainShell(), ToolItem.class,
                    "Import from OpenAPI/Swagger")));
            Shell importDialog = await(() -> ComponentFinder.findShell("Import REST request from OpenAPI/Swagger"));
            // The tour counts as completed as soon as the import dialog is open, before anything
            // is imported.
            await(() -> profile().hasCompletedTour(QuickStartTourType.INTRODUCE_GENAI.name()));
            type(importDialog, "File", spec.getPath());
            click(button(importDialog, "OK"));
            // Waiting for the dialog to close keeps asUser from returning before the import has
            // written its files.
            await(() -> importDialog.isDisposed());
        });
        assertTrue(Files.readString(new File(project.getFolderLocation(), "Object Repository/Pets/listPets.rs").toPath())
                .contains("<restUrl>http://localhost/api/pets</restUrl>"));
        assertTrue(new File(project.getFolderLocation(), "Object Repository/Pets/POST_pets.rs").isFile());
    }

    @Test
    public void studioAssistTourEndsWhenTheStudioAssistPreferencesOpen() throws Exception {
        project = Projects.open(ProjectType.WEBUI);
        execute("com.evvania.katalon.command.tour.introduceStudioAssist");
        asUser(() -> {
            popover("Meet StudioAssist");
            click(ui(() -> ComponentFinder.findByTypeAndText(ShellManager.getMainShell(), ToolItem.class, "StudioAssist")));
            Shell preferences = await(() -> ComponentFinder.findShell("Preferences"));
            // As with the import tour, completion is reached once the Preferences dialog opens.
            await(() -> profile().hasCompletedTour(QuickStartTourType.INTRODUCE_STUDIOASSIST.name()));
            assertNotNull(ui(() -> ComponentFinder.findByText(preferences, "StudioAssist")));
            ui(() -> {
                preferences.close();
                return true;
            });
        });
    }

    /**
     * Both services come from the active leaf context set up in setUp; the command is created
     * without parameters.
     */
    private void execute(String commandId) {
        IEclipseContext context = application.getContext().getActiveLeaf();
        ParameterizedCommand command = context.get(ECommandService.class).createCommand(commandId, null);
        context.get(EHandlerService.class).executeHandler(command);
    }

    /**
     * Lets a script throw checked exceptions, which asUser records as its failure.
     */
    private interface UserScript {
        void run() throws Exception;
    }

    /**
     * Runs the user's part on its own thread while this (UI) thread runs the event loop, and fails with its failure.
     */
    private static void asUser(UserScript script) {
        AtomicBoolean done = new AtomicBoolean();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Display display = Display.getCurrent();
        // Throwable is caught so assertion errors from the script come back too; done is set and
        // the display woken in finally so the loop below always ends.
        new Thread(() -> {
            try {
                script.run();
            } catch (Throwable e) {
                failure.set(e);
            } finally {
                done.set(true);
                display.wake();
            }
        }, "user").start();
        // The UI thread keeps dispatching, sleeping only when its queue is empty, so the script's
        // syncExec and asyncExec work gets run; display.wake ends a sleep once the script
        // finishes.
        while (!done.get()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        if (failure.get() != null) {
            // The script's failure is rethrown on the test thread so JUnit reports it.
            throw new AssertionError(failure.get());
        }
    }

    /**
     * Runs the query on the UI thread and waits for it; an exception it throws is rethrown on the
     * caller's thread as IllegalStateException, and a null result comes back as null.
     */
    private static <T> T ui(Callable<T> query) {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        Display.getDefault().syncExec(() -> {
            try {
                result.set(query.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw new IllegalStateException(failure.get());
        }
        return result.get();
    }

    /**
     * Waits (up to 30 s) for the query to give something other than null or false.
     */
    private static <T> T await(Callable<T> query) throws InterruptedException {
        // For example, a query giving Boolean.FALSE, then null, then a Shell returns that Shell on
        // the third poll, about 100 ms in; after 30000 ms the test fails with the query's string
        // form.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            T result = ui(query);
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            Thread.sleep(50);
        }
        fail("not in time: " + query);
        return null;
    }

    private static Shell find(java.util.function.Predicate<Shell> filter) {
        // Must run on the UI thread, as Display.getCurrent() is null elsewhere; callers reach it
        // through ui or await, and the first visible, undisposed match in the display's shell
        // order wins.
        for (Shell shell : Display.getCurrent().getShells()) {
            if (!shell.isDisposed() && shell.isVisible() && filter.test(shell)) {
                return shell;
            }
        }
        return null;
    }

    /**
     * The step's popover, once it shows a title with the text.
     */
    private static GuidingPopover popover(String text) throws InterruptedException {
        // Any widget of the popover whose text contains the fragment counts, so the fragment need
        // not be the whole title.
        return (GuidingPopover) await(() -> find(shell -> shell instanceof GuidingPopover
                && ComponentFinder.find(shell, widget -> ComponentDataUtil.getAnyText(widget).contains(text)) != null));
    }

    private static void next(String text) throws InterruptedException {
        click(await(() -> {
            // Takes the first visible popover found; if it has no such button yet, await keeps
            // polling.
            Shell popover = find(shell -> shell instanceof GuidingPopover);
            return popover == null ? null : ComponentFinder.findByTypeAndText(popover, Button.class, text);
        }));
    }

    private static Button button(Shell shell, String text) {
        // Looked up once, not waited for; a missing button gives null, which click then rejects.
        return ui(() -> ComponentFinder.findByTypeAndText(shell, Button.class, text));
    }

    /**
     * Types into the text field beside the label.
     */
    private static void type(Shell shell, String label, String text) {
        ui(() -> {
            // Relies on the label's parent holding the text field as its second child; a null
            // label or another layout throws inside the query, which ui rethrows.
            Label found = ComponentFinder.findByTypeAndText(shell, Label.class, label);
            ((Text) found.getParent().getChildren()[1]).setText(text);
            return found;
        });
    }

    /**
     * Clicks later, from the event loop, as a click does not return while the dialog it opens is open.
     */
    private static void click(Widget widget) {
        assertNotNull(widget);
        // The event carries no detail or item, so listeners see those fields at their defaults.
        Display.getDefault().asyncExec(() -> widget.notifyListeners(SWT.Selection, new Event()));
    }
}
