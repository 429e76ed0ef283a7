/*
 * UI tests of the Tests Explorer, each run against a freshly created BDD sample project. setUp
 * creates and opens the sample and waits until its "Include" item shows in the tree; tearDown
 * waits for any running launcher to finish, deletes the project, and waits until that item is
 * gone. Explorer events go out through IEventBroker.send, which delivers synchronously, so tree
 * state is asserted right after each send, while editors appear later and are polled for with
 * waitForEditor. Widgets are located by their text through find, and buttons are pressed by firing
 * selection listeners directly through click.
 */
package com.evvania.katalon.composer.explorer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvania.katalon.composer.components.event.EventBrokerSingleton;
import com.evvania.katalon.composer.components.impl.tree.FolderTreeEntity;
import com.evvania.katalon.composer.components.impl.util.EntityPartUtil;
import com.evvania.katalon.composer.components.util.ComponentFinder;
import com.evvania.katalon.composer.components.util.ShellManager;
import com.evvania.katalon.composer.helpers.KatalonPartHelper;
import com.evvania.katalon.composer.helpers.PartHelper;
import com.evvania.katalon.composer.project.template.SampleProjectProvider;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.controller.SystemFileController;
import com.evvania.katalon.controller.TestCaseController;
import com.evvania.katalon.controller.TestSuiteController;
import com.evvania.katalon.dal.fileservice.FileServiceConstant;
import com.evvania.katalon.dal.fileservice.manager.EntityFileServiceManager;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.entity.repository.WebElementEntity;
import com.evvania.katalon.entity.testcase.TestCaseEntity;
import com.evvania.katalon.execution.launcher.manager.LauncherManager;
import com.evvania.katalon.tests.Projects;
import com.evvania.katalon.tests.Ui;
import com.evvania.katalon.util.OpenEditorAction;

import java.io.File;
import java.nio.file.Files;

import org.codehaus.groovy.eclipse.editor.GroovyEditor;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.basic.MCompositePart;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Tests Explorer on the BDD sample project: its three events, the editors the open events bring, and Run.
 */
public class ExplorerPartTest {

    /**
     * The shared broker the explorer listens on; the tests use send, not post, so handlers have
     * run before the next line.
     */
    private final IEventBroker eventBroker = EventBrokerSingleton.getInstance().getEventBroker();

    private ProjectEntity project;

    @BeforeEach
    public void setUp() throws Exception {
        // The call reports success and leaves the new sample as the current project, which is read
        // next.
        assertTrue(SampleProjectProvider.getInstance().createFirstBDDSampleProject());
        project = ProjectController.getInstance().getCurrentProject();
        // The "Include" tree item shows that the explorer has been filled with the project.
        Ui.waitUntil(() -> find("Include") instanceof TreeItem);
    }

    @AfterEach
    public void tearDown() throws Exception {
        // A launch started by the run test must finish before its project files are deleted.
        Ui.waitUntil(() -> !LauncherManager.getInstance().isAnyLauncherRunning());
        Projects.closeAndDelete();
        Ui.waitUntil(() -> find("Include") == null);
    }

    @Test
    public void explorerEventsExpandOpenAndCollapseTheProjectTree() throws Exception {
        // Before the expand event the feature file has no item in the widget tree.
        assertNull(find("Plus.feature"));
        // The event carries a folder entity for the operations features folder, given a null
        // parent.
        eventBroker.send("EXPLORER/EXPAND_TREE_ENTITY", new FolderTreeEntity(EntityFileServiceManager.getFolder(
                new File(FileServiceConstant.getOperationsFeaturesFolderLocation(project.getFolderLocation()))), null));
        TreeItem plus = (TreeItem) find("Plus.feature");
        // Both the parent and grandparent items must be expanded, so expanding a nested folder
        // also opens every folder above it.
        assertTrue(plus.getParentItem().getExpanded() && plus.getParentItem().getParentItem().getExpanded());

        String groovy = FileServiceConstant.getGroovyScriptFolderLocation(project.getFolderLocation())
                + "/operations/Divide.groovy";
        // The open event must both select the file's tree item and open it in an editor.
        eventBroker.send("EXPLORER/OPEN_SELECTED_ITEM",
                SystemFileController.getInstance().getSystemFile(groovy, project));
        TreeItem divide = (TreeItem) find("Divide.groovy");
        assertEquals(divide, divide.getParent().getSelection()[0]);
        Composite editor = waitForEditor("Divide.groovy");
        // The editor's text widget must hold the script source.
        assertTrue(ComponentFinder.findByType(editor, StyledText.class).getText().contains("class Divide"));

        eventBroker.send("EXPLORER/COLLAPSE_ALL_ITEMS", null);
        Tree tree = ((TreeItem) find("Include")).getParent();
        assertNull(ComponentFinder.findByText(tree, "Plus.feature"));
        assertNull(ComponentFinder.findByText(tree, "Divide.groovy"));
        // The fourth top-level item, index 3, must also be collapsed after the collapse event.
        assertFalse(tree.getItems()[3].getExpanded());
    }

    @Test
    public void openEventsOpenTheEntityEditors() throws Exception {
        TestCaseEntity testCase = TestCaseController.getInstance()
                .getTestCaseByDisplayId("Test Cases/operations/Verify Divide");
        // Each open call in this test returns the GroovyEditor it opened.
        assertTrue(OpenEditorAction.openTestCase(testCase) instanceof GroovyEditor);
        Composite testCaseEditor = waitForEditor("Verify Divide");
        // The test case editor is a composite part, whose id is built from the ".tc" path.
        assertTrue(PartHelper.findPart(EntityPartUtil.getTestCaseCompositePartId(
                "Test Cases/operations/Verify Divide.tc")) instanceof MCompositePart);
        Tree steps = ComponentFinder.findByType(testCaseEditor, Tree.class);
        assertEquals("Input", steps.getColumn(2).getText());
        // The first step's Input column holds the feature path as a quoted string.
        assertEquals("'Include/features/operations/Divide.feature'", steps.getItem(0).getText(2));
        // One click on Add must leave the steps tree with two rows.
        click((ToolItem) ComponentFinder.findByTypeAndText(testCaseEditor, ToolItem.class, "Add"));
        assertEquals(2, steps.getItemCount());

        assertTrue(OpenEditorAction.openTestSuite(TestSuiteController.getInstance().getTestSuiteByName("Operations",
                project)) instanceof GroovyEditor);
        waitForEditor("Operations");
        assertNotNull(PartHelper.findPart(EntityPartUtil.getTestSuiteCompositePartId("Test Suites/Operations.ts")));

        // The .rs file is written with a minimal XML element so it exists on disk before it is
        // wrapped in an entity and opened.
        File testObject = new File(project.getFolderLocation(), "Object Repository/Button.rs");
        Files.writeString(testObject.toPath(), "<WebElementEntity/>");
        assertTrue(OpenEditorAction.openTestObject(new WebElementEntity(testObject, project)) instanceof GroovyEditor);
        waitForEditor("Button");
        assertNotNull(PartHelper.findPart(EntityPartUtil.getTestObjectPartId("Object Repository/Button.rs")));

        // After closing, no part left in the editor stack may keep "entity" transient data, and a
        // canvas whose "text" data is "New Project" must appear in the main shell.
        ProjectController.getInstance().closeProject();
        Ui.waitUntil(() -> KatalonPartHelper.getEditorPartStack().getChildren().stream()
                .noneMatch(part -> ((MPart) part).getTransientData().containsKey("entity")));
        Ui.waitUntil(() -> ComponentFinder.findAllByType(ShellManager.getMainShell(), Canvas.class).stream()
                .anyMatch(canvas -> "New Project".equals(canvas.getData("text"))));
    }

    @Test
    public void runFromTheDropDownRunsTheFeatureFileInFrontWithItsLogInTheConsole() throws Exception {
        eventBroker.send("EXPLORER/OPEN_SELECTED_ITEM", SystemFileController.getInstance().getSystemFile(
                FileServiceConstant.getOperationsFeaturesFolderLocation(project.getFolderLocation())
                        + "/Divide.feature", project));
        waitForEditor("Divide.feature");
        // The Run tool item is found by pattern text, and its drop-down menu is searched for the
        // first item.
        ToolItem run = (ToolItem) ComponentFinder.findByTypeAndText(ShellManager.getMainShell(), ToolItem.class,
                "/Run.*/");
        Menu menu = ComponentFinder.findByTypeAndText(run, Menu.class, "Run");
        MenuItem runItem = menu.getItems()[0];
        // The menu item becomes enabled only after the editor is ready, so it is polled.
        Ui.waitUntil(() -> runItem.isEnabled());
        click(runItem);
        // The check runs straight after the click, so the launch must already be started when the
        // selection listeners return.
        assertTrue(LauncherManager.getInstance().isAnyLauncherRunning());
        Ui.waitUntil(() -> !LauncherManager.getInstance().isAnyLauncherRunning());
        StyledText console = ComponentFinder.findByType(
                (Composite) KatalonPartHelper.getConsolePartStack().getWidget(), StyledText.class);
        // The console must show both a step line and the PASSED result for the feature.
        assertTrue(console.getText().contains("Then the result is <result>"));
        assertTrue(console.getText().contains("Include/features/operations/Divide PASSED"));
    }

    /**
     * Searches the whole main shell and yields null when nothing matches, which setUp, tearDown
     * and the first test rely on.
     */
    private static Widget find(String text) {
        return ComponentFinder.findByText(ShellManager.getMainShell(), text);
    }

    private static Composite waitForEditor(String label) {
        // A one-element array lets the polling lambda store the editor it found so it can be
        // returned afterwards.
        Composite[] editor = new Composite[1];
        Ui.waitUntil(() -> (editor[0] = ComponentFinder.findByTypeAndText(
                (Composite) KatalonPartHelper.getEditorPartStack().getWidget(), Composite.class, label)) != null);
        return editor[0];
    }

    private static void click(Widget widget) {
        // Fires the selection listeners directly with an empty event, without going through real
        // mouse input.
        widget.notifyListeners(SWT.Selection, new Event());
    }
}
