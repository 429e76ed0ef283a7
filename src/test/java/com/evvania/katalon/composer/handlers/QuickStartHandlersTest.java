/*
 * UI tests of the quick start commands and events on a signed-in experienced web user with a
 * generic project open. Commands run through the e4 handler service in the active context, and
 * dialogs they open are answered by Ui.whenShell callbacks registered before the command runs.
 * Some tests switch the current project, so cleanUp deletes that project and reopens the generic
 * one before deleting it too. Results are read from the walkthrough part's container data, from
 * its browser URL or DOM, and from the project files on disk.
 */
package com.evvania.katalon.composer.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvania.katalon.application.userprofile.UserExperienceLevel;
import com.evvania.katalon.composer.components.util.ComponentFinder;
import com.evvania.katalon.composer.helpers.KatalonPartHelper;
import com.evvania.katalon.composer.helpers.PartHelper;
import com.evvania.katalon.composer.tour.QuickStartTourType;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.controller.TestCaseController;
import com.evvania.katalon.controller.TestSuiteController;
import com.evvania.katalon.dal.fileservice.FileServiceConstant;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.entity.project.ProjectType;
import com.evvania.katalon.entity.project.QuickStartProjectType;
import com.evvania.katalon.tests.Profiles;
import com.evvania.katalon.tests.Projects;
import com.evvania.katalon.tests.Ui;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class QuickStartHandlersTest {

    /**
     * Kept so cleanUp can tell whether a test switched away from it and reopen it for deletion.
     */
    private ProjectEntity genericProject;

    @BeforeEach
    public void openGenericProject() throws Exception {
        Ui.activateMainWindow();
        Profiles.signIn(UserExperienceLevel.EXPERIENCED, QuickStartProjectType.WEBUI);
        genericProject = Projects.open(ProjectType.GENERIC);
    }

    @AfterEach
    public void cleanUp() throws Exception {
        // Compared by reference: any other current project came from the test and is deleted
        // first.
        if (ProjectController.getInstance().getCurrentProject() != genericProject) {
            Projects.closeAndDelete();
            ProjectController.getInstance().openProject(genericProject.getFolderLocation());
        }
        Projects.closeAndDelete();
        PartHelper.hidePart(KatalonPartHelper.getQuickStartPart());
        Profiles.signOut();
    }

    @Test
    public void walkthroughCommandOnAGenericProjectCreatesAndOpensTheBDDSampleProject() {
        // The callbacks are registered before the command because the dialogs open while it runs.
        Ui.whenShell("Choose a testing type", choice -> {
            Button bdd = ComponentFinder.findByTypeAndText(choice, Button.class, "BDD testing with a sample project");
            bdd.setSelection(true);
            // Setting the selection does not notify listeners on its own, so the radio button's
            // listeners are fired explicitly.
            bdd.notifyListeners(SWT.Selection, null);
            click(ComponentFinder.findByTypeAndText(choice, Button.class, "Continue"));
        });
        Ui.whenShell("Open the BDD sample project",
                save -> click(ComponentFinder.findByTypeAndText(save, Button.class, "Save and continue")));
        runCommand("com.evvania.katalon.command.openQuickStart");

        // The sample project opens asynchronously, so the switch away from the generic project is
        // polled.
        Ui.waitUntil(() -> ProjectController.getInstance().getCurrentProject() != genericProject);
        ProjectEntity sample = ProjectController.getInstance().getCurrentProject();
        assertTrue(sample.getName().startsWith("BDD Sample Project"));
        // These feature and script files must exist in the new sample project.
        for (String file : new String[] { "Include/features/operations/Divide.feature",
                "Include/features/operations/Plus.feature", "Include/scripts/groovy/operations/Divide.groovy" }) {
            assertTrue(new File(sample.getFolderLocation(), file).isFile(), file);
        }
        // The helper also asserts that the sample has exactly one test suite.
        assertEquals("Verify Divide", sampleTestCaseName());
        assertEquals("BDD_TESTING", KatalonPartHelper.getQuickStartPart().getContainerData());
    }

    @Test
    public void closingTheTestingTypeDialogOpensNoWalkthroughAndTheApiEventOpensOne() {
        // Closing the dialog instead of choosing a type must leave the walkthrough without a
        // widget.
        Ui.whenShell("Choose a testing type", Shell::close);
        runCommand("com.evvania.katalon.command.openQuickStart");
        // A missing part and a part with no widget both yield null.
        assertNull(KatalonPartHelper.getQuickStartPart() == null ? null
                : KatalonPartHelper.getQuickStartPart().getWidget());

        // post is asynchronous, so the part and its page are awaited by polling.
        PlatformUI.getWorkbench().getService(IEventBroker.class).post("API/OPEN_QUICK_START_GENERIC_DIALOG",
                QuickStartTourType.API_TESTING);
        Ui.waitUntil(() -> KatalonPartHelper.getQuickStartPart() != null
                && KatalonPartHelper.getQuickStartPart().getWidget() != null);
        MPart quickStart = KatalonPartHelper.getQuickStartPart();
        assertEquals("API_TESTING", quickStart.getContainerData());
        Browser page = ComponentFinder.findByType((Widget) quickStart.getWidget(), Browser.class);
        Ui.waitUntil(() -> page.getUrl().contains("QuickStartPage.html?tour_type=API_TESTING&"));
    }

    @Test
    public void walkthroughPageOfAProjectIntegratedWithoutATestOpsProjectShowsWhyItHasNoExecutions()
            throws Exception {
        // A settings file with integration enabled is written first; mkdirs covers a missing
        // settings folder.
        File settings = new File(FileServiceConstant.getSettingsFolderLocation(genericProject.getFolderLocation()),
                "testops.json");
        settings.getParentFile().mkdirs();
        Files.writeString(settings.toPath(), "{\"integrationEnabled\":true}", StandardCharsets.UTF_8);
        PlatformUI.getWorkbench().getService(IEventBroker.class).post("API/OPEN_QUICK_START_GENERIC_DIALOG",
                QuickStartTourType.WEB_TESTING);
        Ui.waitUntil(() -> KatalonPartHelper.getQuickStartPart() != null
                && KatalonPartHelper.getQuickStartPart().getWidget() != null);
        Browser page = ComponentFinder.findByType((Widget) KatalonPartHelper.getQuickStartPart().getWidget(),
                Browser.class);
        // The script returns the text of the latestExecutions element, or an empty string if
        // absent; String.valueOf turns a null result into "null" rather than throwing.
        Ui.waitUntil(() -> String.valueOf(page.evaluate("var executions = document.getElementById('latestExecutions');"
                + " return executions ? executions.textContent : '';")).contains("project"));
    }

    @Test
    public void overviewCommandReplacesAnOpenOverviewAndThePageClosesIt() {
        runCommand("com.evvania.katalon.command.openQuickStartOverview");
        Ui.waitUntil(() -> ComponentFinder.findShell("QuickStartTourOverview") != null);
        Shell first = ComponentFinder.findShell("QuickStartTourOverview");
        // A second run must dispose the first shell and open a new one under the same name.
        runCommand("com.evvania.katalon.command.openQuickStartOverview");
        Ui.waitUntil(() -> first.isDisposed() && ComponentFinder.findShell("QuickStartTourOverview") != null);
        Shell second = ComponentFinder.findShell("QuickStartTourOverview");
        Browser page = ComponentFinder.findByType(second, Browser.class);
        // Opened by command, all three tour parameters are empty.
        Ui.waitUntil(() -> page.getUrl().contains("QuickStartOverviewPage.html?tour_type=&next_tour=&prev_tour="));

        // Closing the window from the page's script must dispose the hosting shell.
        page.execute("window.close();");
        Ui.waitUntil(second::isDisposed);
    }

    /**
     * Checks that the current project has exactly one test suite and returns the name of the
     * Verify Divide test case.
     */
    private static String sampleTestCaseName() {
        try {
            assertEquals(1, TestSuiteController.getInstance()
                    .getAllTestSuites(ProjectController.getInstance().getCurrentProject()).size());
            return TestCaseController.getInstance().getTestCaseByDisplayId("Test Cases/operations/Verify Divide")
                    .getName();
        } catch (Exception e) {
            // Controller calls throw checked exceptions; wrapping them lets callers use this
            // helper inline in an assertion.
            throw new AssertionError(e);
        }
    }

    private static void runCommand(String commandId) {
        // The active leaf context resolves the command and handler services as for the focused
        // part.
        IEclipseContext context = PlatformUI.getWorkbench().getService(MApplication.class).getContext()
                .getActiveLeaf();
        // The command is created with no parameters.
        ParameterizedCommand command = context.get(ECommandService.class).createCommand(commandId, null);
        context.get(EHandlerService.class).executeHandler(command);
    }

    private static void click(Button button) {
        button.notifyListeners(SWT.Selection, null);
    }
}
