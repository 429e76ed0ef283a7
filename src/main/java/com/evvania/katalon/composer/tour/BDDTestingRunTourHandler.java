/*
 * Runs a five-step guided tour that opens a sample test case and then points in turn at the Test
 * Cases folder, the Add tool item, the Input cell of the first step row, the Run button and the
 * console area. execute works on the UI thread: it prepares the explorer and editor through
 * event-broker posts, builds each step as a StepInfo wrapped in a GeneralTourStep, and starts the
 * tour. Every step shares one HighlightOverlay that the first step creates and the later steps
 * reuse, so the steps must run in the order they are added. The end handler closes that overlay,
 * releases three dialogs, records completion in the user profile and may reopen the quick start
 * overview.
 */
package com.evvania.katalon.composer.tour;

import com.evvania.katalon.addons.QuickStartController;
import com.evvania.katalon.application.helper.UserProfileHelper;
import com.evvania.katalon.application.userprofile.UserProfile;
import com.evvania.katalon.application.utils.LicenseUtil;
import com.evvania.katalon.composer.components.event.EventBrokerSingleton;
import com.evvania.katalon.composer.components.impl.overlay.HighlightOverlay;
import com.evvania.katalon.composer.components.impl.tree.FolderTreeEntity;
import com.evvania.katalon.composer.components.log.LoggerSingleton;
import com.evvania.katalon.composer.components.services.UISynchronizeService;
import com.evvania.katalon.composer.components.util.ComponentEventUtil;
import com.evvania.katalon.composer.components.util.ComponentFinder;
import com.evvania.katalon.composer.components.util.ComponentUtil;
import com.evvania.katalon.composer.components.util.DialogUtil;
import com.evvania.katalon.composer.components.util.ShellManager;
import com.evvania.katalon.composer.components.util.UITimeUtil;
import com.evvania.katalon.composer.handlers.OpenQuickStartOverviewHandler;
import com.evvania.katalon.composer.helpers.KatalonPartHelper;
import com.evvania.katalon.controller.FolderController;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.controller.TestCaseController;
import com.evvania.katalon.controller.exception.ControllerException;
import com.evvania.katalon.dal.fileservice.manager.EntityFileServiceManager;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.entity.testcase.TestCaseEntity;
import com.evvania.katalon.execution.launcher.manager.LauncherManager;
import com.evvania.katalon.tracking.service.Trackings;
import com.evvania.katalon.util.TourEventBroker;

import java.io.File;
import java.nio.file.Paths;
import java.util.Timer;

import org.apache.commons.lang3.SystemUtils;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

public class BDDTestingRunTourHandler {
    /**
     * Created and opened only by step 1's beforeStep; the other steps copy it in their own
     * beforeStep, so it stays null until step 1 begins. The onEnd handler closes it.
     */
    private HighlightOverlay mainOverlay;
    
    /**
     * Latest polling timer handed to the wait condition in step 4, kept so that a repeated arrow
     * click can cancel the earlier wait before a new one starts.
     */
    private Timer waitForRunMenuTimer;

    /**
     * Sample test case looked up by its display id in openTestCase and posted to the editor.
     */
    private TestCaseEntity testCaseEntity;

    /**
     * Fetched at the start of beforeStartTour, so openTestCase and expandTrees may only run after
     * that point.
     */
    private IEventBroker eventBroker;

    /**
     * Bounds of column 2 of the first tree row. Step 3's highlightAreaProvider writes it and its
     * guidingDialogPositionProvider reads it, so the highlight area has to be computed before the
     * dialog is placed.
     */
    private Rectangle rectInputCell;

    @Execute
    public void execute() {
        // Runs later on the UI thread, where the widget lookups and overlay creation in the steps
        // must take place.
        UISynchronizeService.asyncExec(() -> {
            KatalonTour tour = new KatalonTour(QuickStartTourType.BDD_TESTING_ADDING_TO_TEST_CASE);

            // Opens the sample test case and expands the explorer before the steps are built and
            // the tour starts. Without the sample test case or its folder the tour does not start.
            if (!beforeStartTour()) {
                return;
            }

            addStep1ViewTestCaseFolder(tour, "introduce-test-case-folder",
                    "To create a new test case, in the [Test Cases] folder, right-click > [New] > [Test case].\r\n\n"
                            + "For now, let's open one of our sample test cases.",
                    "");
            addStep2AddNewStep(tour, "introduce-add-button",
                    "You can verify a feature file in a test case by using our built-in Cucumber keywords. You can always add steps by clicking this button in the [Manual] view.",
                    "");
            addStep3MapFeatureFile(tour, "introduce-input-for-feature-file",
                    "After adding the steps, the feature files can be mapped by double-clicking the [Input] column.",
                    "");
            addStep4RunTestCase(tour, "introduce-run-test-case-button",
                    "That will be it for now, try running this test case by clicking [Run].", "");
            addStep5CheckLogViewer(tour, "show-results",
                    "Okay, it's done! Let's check the result to make sure that all the tests were passed!", "");

            // Runs when the tour ends, whether it was skipped, terminated or finished. It first
            // releases the overlay and the three dialogs so none of them stays open.
            tour.onEnd(() -> {
                Trackings.trackTourAction(tour.getType().name(), TourAction.END.name());
                
                DialogUtil.close(mainOverlay);
                DialogUtil.setCanCloseAndClickOK(ShellManager.getWebRecorderDialog(), true);
                DialogUtil.setCanCloseAndClickOK(ShellManager.getTestCaseSavingDialog(), true);
                DialogUtil.setCanCloseAndClickOK(ShellManager.getTestObjectsSavingDialog(), true);

                // A skipped tour and a tour that was not terminated both mark this tour and the
                // generic tour as completed. A tour that was terminated without being skipped
                // leaves the profile unchanged.
                if (tour.isSkipped() || !tour.isTerminated()) {
                    UserProfile curProfile = UserProfileHelper.getCurrentProfile();
                    curProfile.addCompletedTour(QuickStartTourType.BDD_TESTING_ADDING_TO_TEST_CASE.name());
                    curProfile.addCompletedTour(QuickStartTourType.GENERIC_TESTING.name());
                    UserProfileHelper.saveProfile(curProfile);
                    TourEventBroker.refreshPageAfterCompletedTour(QuickStartTourType.TEST_PLANNING);

                    // A skipped tour stops here and does not open the overview.
                    if (tour.isSkipped()) {
                        return;
                    }
                }
                // Only reached by a tour that was not skipped. The overview opens only when the
                // tour also was not terminated.
                if (!tour.isTerminated()) {
                    QuickStartTourType tourType = QuickStartController.getCurrentTourTypeFromQuickStartPart();
                    new OpenQuickStartOverviewHandler().execute(tourType,
                            QuickStartTourType.BDD_TESTING_ADDING_TO_TEST_CASE,
                            QuickStartTourType.TEST_PLANNING);
                }
            });

            tour.start();
        });
    }

    private void addStep1ViewTestCaseFolder(KatalonTour tour, String name, String title, String description) {
        StepInfo stepInfo = new StepInfo(name, title, description);
        // Every step searches the main shell for its target.
        stepInfo.dialogFinder = (timer) -> {
            return ShellManager.getMainShell();
        };
        stepInfo.targetFinder = (mainShell) -> {
            return ComponentFinder.findByText(mainShell, "Test Cases");
        };
        stepInfo.triggerWhenClickTarget = true;
        stepInfo.nextable = true;
        stepInfo.keepOverlay = true;
        // This is the only place the overlay is created, so the tour must begin at step 1 for
        // later steps to have one.
        stepInfo.beforeStep = () -> {
            mainOverlay = createOverlay();
            mainOverlay.open();

            stepInfo.overlay = mainOverlay;
            stepInfo.parentOverlay = mainOverlay;
        };
        createStep(tour, stepInfo);
    }

    private void addStep2AddNewStep(KatalonTour tour, String name, String title, String description) {
        StepInfo stepInfo = new StepInfo(name, title, description);
        stepInfo.beforeStep = () -> {
            stepInfo.overlay = mainOverlay;
            stepInfo.parentOverlay = mainOverlay;
        };
        stepInfo.dialogFinder = (timer) -> {
            return ShellManager.getMainShell();
        };
        stepInfo.targetFinder = (mainShell) -> {
            return ComponentFinder.findByTypeAndText(mainShell, ToolItem.class, "Add");
        };
        stepInfo.nextable = true;
        stepInfo.triggerWhenClickTarget = true;
        stepInfo.keepOverlay = true;
        createStep(tour, stepInfo);
    }

    private void addStep3MapFeatureFile(KatalonTour tour, String name, String title, String description) {
        StepInfo stepInfo = new StepInfo(name, title, description);
        stepInfo.beforeStep = () -> {
            stepInfo.overlay = mainOverlay;
            stepInfo.parentOverlay = mainOverlay;
        };
        stepInfo.dialogFinder = (timer) -> {
            return ShellManager.getMainShell();
        };
        // Takes the first Tree inside the editor part stack and returns its first row. get(0)
        // throws if the editor has no Tree, and getItem(0) needs at least one row, so the sample
        // test case must already be open with steps.
        stepInfo.targetFinder = (mainShell) -> {
            CTabFolder editorPartStack = (CTabFolder) KatalonPartHelper.getEditorPartStack().getWidget();
            Tree tree = ComponentFinder.findAllByType(editorPartStack, Tree.class).get(0);
            return tree.getItem(0);
        };
        // Keeps the row's screen area but narrows it to the Input cell. For example, a row at
        // x=100, width=600 and a cell at x=250, width=120 give a highlight at x=350, width=120.
        stepInfo.highlightAreaProvider = (target, parentShell) -> {
            Rectangle targetArea = ComponentUtil.getScreenArea(target, parentShell);
            // Narrow the highlight to the Input column of the first row
            rectInputCell = ((TreeItem) target).getBounds(2);
            targetArea.x += rectInputCell.x;
            targetArea.width = rectInputCell.width;
            return targetArea;
        };
        stepInfo.guidingDialogPositionProvider = (shell, args) -> {
            Rectangle bestArea = (Rectangle) args[0];
            // Places the guide to the right of the cell. With a cell at x=250, width=120, x = 250
            // + 204 = 454; y is taken from the best area passed in args[0].
            int x = (int) (rectInputCell.x + 1.7 * rectInputCell.width);
            return new Point(x, bestArea.y);
        };
        stepInfo.triggerWhenClickTarget = true;
        stepInfo.keepOverlay = true;
        stepInfo.nextable = true;
        createStep(tour, stepInfo);
    }
    
    private void addStep4RunTestCase(KatalonTour tour, String name, String title, String description) {
        StepInfo stepInfo = new StepInfo(name, title, description);
        stepInfo.beforeStep = () -> {
            stepInfo.overlay = mainOverlay;
            stepInfo.parentOverlay = mainOverlay;
        };
        stepInfo.dialogFinder = (timer) -> {
            return ShellManager.getMainShell();
        };
        stepInfo.targetFinder = (mainShell) -> {
            return ComponentFinder.findByTypeAndText(mainShell, ToolItem.class, "/Run.*/");
        };
        // Handles only clicks on the dropdown arrow of the Run item. It waits for the Run menu to
        // appear, then hands the click to handleDropdownClick, which advances the tour through
        // tour.next.
        stepInfo.customClickHandler = (event) -> {
            if (event.detail == SWT.ARROW) {
                Widget runButton = ComponentFinder.findByTypeAndText(ShellManager.getMainShell(), ToolItem.class,
                        "/Run.*/");
                
                // Cancels any wait left from an earlier arrow click so that two timers never
                // handle the same menu.
                UITimeUtil.cancel(waitForRunMenuTimer);
                UITimeUtil.waitFor((timer) -> {
                    waitForRunMenuTimer = timer;
                    // The condition is polled until a Run menu is found under the Run button, and
                    // only then is the menu looked up again and used.
                    if (ComponentFinder.findByTypeAndText(runButton, Menu.class, "Run") != null) {
                        return true;
                    }
                    return false;                    
                }, () -> {
                    Menu runMenu = ComponentFinder.findByTypeAndText(runButton, Menu.class, "Run");
                    ComponentEventUtil.handleDropdownClick(runMenu, event, () -> tour.next());
                }, 0);
            }
        };
        stepInfo.triggerWhenClickTarget = true;
        stepInfo.keepOverlay = true;
        createStep(tour, stepInfo);
    }
    
    private void addStep5CheckLogViewer(KatalonTour tour, String name, String title, String description) {
        StepInfo stepInfo = new StepInfo(name, title, description);
        stepInfo.beforeStep = () -> {
            stepInfo.overlay = mainOverlay;
            stepInfo.parentOverlay = mainOverlay;
        };
        stepInfo.dialogFinder = (timer) -> {
            return ShellManager.getMainShell();
        };
        stepInfo.targetFinder = (mainShell) -> {
            return (Composite) KatalonPartHelper.getConsolePartStack().getWidget();
        };
        // Step 5 does not start until no launcher is running, that is, until the test run started
        // in step 4 has finished.
        stepInfo.waitToStart = (timer) -> {
            return !LauncherManager.getInstance().isAnyLauncherRunning();
        };
        stepInfo.waitToStartTimeout = 0;
        // Puts the guide in the bottom-right corner of the console area with an 8-pixel margin. A
        // target at (0, 500) of 800x200 and a 300x100 dialog give (492, 592).
        stepInfo.guidingDialogPositionProvider = (shell, args) -> {
            Rectangle dialogArea = (Rectangle) args[1];
            Rectangle targetArea = (Rectangle) args[2];
            return new Point(targetArea.x + targetArea.width - dialogArea.width - 8,
                    targetArea.y + targetArea.height - dialogArea.height - 8);
        };
        stepInfo.keepOverlay = true;
        stepInfo.nextable = true;

        // On a free license running on Linux this step is built with blockingUI set to false.
        if (LicenseUtil.isFreeLicense() && SystemUtils.IS_OS_LINUX) {
            stepInfo.blockingUI = false;
        }
        createStep(tour, stepInfo);
    }

    /**
     * Collapses the explorer first, so that expansion starts from a known state. Any failure while
     * opening or expanding is logged, and the false result makes execute return before any step is
     * built.
     */
    private boolean beforeStartTour() {
        eventBroker = EventBrokerSingleton.getInstance().getEventBroker();
        eventBroker.post("EXPLORER/COLLAPSE_ALL_ITEMS", null);

        try {
            openTestCase();
            expandTrees();
        } catch (Exception e) {
            LoggerSingleton.logError(e);
            return false;
        }
        return true;
    }
    
    /**
     * Throws ControllerException when the lookup fails; beforeStartTour then logs it and cancels
     * the tour.
     */
    private void openTestCase() throws ControllerException {
        testCaseEntity = TestCaseController.getInstance()
                .getTestCaseByDisplayId("Test Cases/operations/Verify Divide");
        eventBroker.post("TESTCASE/OPEN", testCaseEntity);
    }

    private void expandTrees() throws Exception {
        // When the sample test case already shows as a tree item, the explorer is expanded far
        // enough and no posts are needed.
        Object component = ComponentFinder.findByText(ShellManager.getMainShell(), "Verify Divide");
        if (component != null && component instanceof TreeItem) {
            return;
        }

        ProjectEntity projectEntity = ProjectController.getInstance().getCurrentProject();
        FolderTreeEntity testCaseTreeEntity = new FolderTreeEntity(
                FolderController.getInstance().getTestCaseRoot(projectEntity), null);
        // Expands the Test Cases root first and then the operations subfolder, so the parent is
        // opened before its child.
        eventBroker.post("EXPLORER/EXPAND_TREE_ENTITY", testCaseTreeEntity);

        String path = Paths.get(projectEntity.getFolderLocation(), "/Test Cases/operations").toString();
        FolderTreeEntity subFolderTreeEntity = new FolderTreeEntity(EntityFileServiceManager.getFolder(new File(path)),
                null);
        eventBroker.post("EXPLORER/EXPAND_TREE_ENTITY", subFolderTreeEntity);
    }
    
    /**
     * Opens a faint overlay (alpha 20) over the main shell. A click whose count reaches 5 closes
     * it and records the tour as broken, which lets a user escape a stuck tour.
     */
    private static HighlightOverlay createOverlay() {
        HighlightOverlay overlay = new HighlightOverlay(ShellManager.getMainShell());
        overlay.setAlpha(20);
        ComponentEventUtil.onClick(overlay, (event) -> {
            if (event.count == 5) {
                overlay.close();
                Trackings.trackTourAction(QuickStartTourType.BDD_TESTING_ADDING_TO_TEST_CASE.name(),
                        TourAction.BROKEN.name());
            }
        });
        return overlay;
    }

    /**
     * Adds steps in call order, and that order is the order in which the tour shows them.
     */
    private static void createStep(KatalonTour tour, StepInfo stepInfo) {
        tour.addStep(new GeneralTourStep(tour, stepInfo));
    }
}
