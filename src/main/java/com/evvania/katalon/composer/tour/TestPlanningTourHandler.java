/*
 * Guides a user through planning a test suite: creating it, adding test cases, configuring
 * execution, running it and reading the result. execute first enforces the test-suite count limit,
 * then builds an eleven-step tour from StepInfo records. Each record names the shell to search,
 * the widget to highlight and what advances the step. Step 1 creates the shared overlay that later
 * steps reuse, and step 2 records the suite name that steps 3, 5, 6 and 7 use to find the suite's
 * editor, so the steps rely on running in this order. The end callback tears down the overlay and
 * the dialog locks, then records completion.
 */
package com.evvania.katalon.composer.tour;

import com.evvania.katalon.addons.QuickStartController;
import com.evvania.katalon.application.helper.UserProfileHelper;
import com.evvania.katalon.application.userprofile.UserProfile;
import com.evvania.katalon.application.utils.ApplicationContext;
import com.evvania.katalon.composer.components.impl.constants.ComposerComponentsImplMessageConstants;
import com.evvania.katalon.composer.components.impl.handler.KSEFeatureAccessHandler;
import com.evvania.katalon.composer.components.impl.overlay.HighlightOverlay;
import com.evvania.katalon.composer.components.log.LoggerSingleton;
import com.evvania.katalon.composer.components.services.UISynchronizeService;
import com.evvania.katalon.composer.components.util.ComponentEventUtil;
import com.evvania.katalon.composer.components.util.ComponentFinder;
import com.evvania.katalon.composer.components.util.ComponentSelector;
import com.evvania.katalon.composer.components.util.ComponentUtil;
import com.evvania.katalon.composer.components.util.ControlUtil;
import com.evvania.katalon.composer.components.util.DialogUtil;
import com.evvania.katalon.composer.components.util.ShellManager;
import com.evvania.katalon.composer.components.util.UITimeUtil;
import com.evvania.katalon.composer.handlers.OpenQuickStartOverviewHandler;
import com.evvania.katalon.composer.helpers.KatalonPartHelper;
import com.evvania.katalon.constants.DocumentationMessageConstants;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.controller.TestSuiteController;
import com.evvania.katalon.core.util.ObjectUtil;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.entity.testsuite.TestSuiteEntity;
import com.evvania.katalon.execution.launcher.manager.LauncherManager;
import com.evvania.katalon.feature.FeatureConfigurations;
import com.evvania.katalon.feature.FeatureServiceConsumer;
import com.evvania.katalon.feature.KSEFeature;
import com.evvania.katalon.tracking.service.Trackings;
import com.evvania.katalon.util.TourEventBroker;

import java.text.MessageFormat;
import java.util.List;
import java.util.Timer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.dialogs.ContainerCheckedTreeViewer;

public class TestPlanningTourHandler {
    /**
     * Created and opened by step 1's beforeStep, and assigned by later steps' beforeStep as their
     * overlay or parent overlay. It is closed in the end callback and is null until step 1 begins.
     */
    private HighlightOverlay mainOverlay;

    /**
     * Name typed into the New Test Suite dialog, captured when OK is clicked in step 2. Steps 3,
     * 5, 6 and 7 locate the suite's editor Composite by this text, so they depend on step 2 having
     * recorded it.
     */
    private String testSuiteName;

    /**
     * Latest polling timer from step 8's wait for the Run menu, kept so that a later arrow click
     * can cancel it before starting a new poll.
     */
    private Timer waitForRunMenuTimer;

    @Execute
    public void execute() {
        UISynchronizeService.asyncExec(() -> {
            // Without the unlimited-suite feature, the tour is not started once the project
            // already holds LIMITED_TEST_SUITES suites or more, because the tour creates another
            // one. For example, with a limit of N, N existing suites show the restriction dialog,
            // while N - 1 let the tour proceed.
            if (!FeatureServiceConsumer.getServiceInstance().canUse(KSEFeature.UNLIMITED_TEST_SUITE_CREATIONS)) {
                // count current test suites 
                try {                    
                    ProjectEntity currentProject = ProjectController.getInstance().getCurrentProject();
                    List<TestSuiteEntity> tsList = TestSuiteController.getInstance().getAllTestSuites(currentProject);
                    if (tsList.size() >= FeatureConfigurations.LIMITED_TEST_SUITES) {
                        String dialogTitle = ComposerComponentsImplMessageConstants.DIA_KSE_FEATURE_RESTRICT_UNLIMITED_TEST_SUITE_CREATIONS;
                        String dialogMessage = ComposerComponentsImplMessageConstants.MSG_KSE_FEATURE_RESTRICT_UNLIMITED_TEST_SUITE_CREATIONS;
                        KSEFeatureAccessHandler.handleUnauthorizedAccess(KSEFeature.UNLIMITED_TEST_SUITE_CREATIONS, dialogTitle, dialogMessage);
                        return;
                    }
                } catch (Exception e) {
                    // Any failure while loading the project or its suites is logged, and the tour
                    // is abandoned rather than started without the check.
                    LoggerSingleton.logError(e);
                    return;
                }
            }
            
            KatalonTour tour = new KatalonTour(QuickStartTourType.TEST_PLANNING);
            
            String firstName = ApplicationContext.getInstance().getUserFirstName();
            // A non-blank first name gains a leading space, so the greeting reads "Hi Ann!". A
            // blank or null name becomes empty and gives "Hi!".
            firstName = (StringUtils.isNotBlank(firstName)) ? MessageFormat.format(" {0}", firstName) : "";
            
            // The doubled apostrophe is MessageFormat's escape for a single quote, so the title
            // shows "Let's". The later titles are plain strings and use a single apostrophe.
            addStep1CreateNewTestSuite(tour,
                    "create-new-test-suite",
                    MessageFormat.format("Hi{0}! Let''s start planning a test! First, right-click on the \"Test Suites\" folder "
                    + "and select [New] > [Test Suite].", firstName),
                    "");
            addStep2InputTestSuiteInfo(tour,
                    "input-test-suite-info",
                    "Give your suite a name and then click [OK].",
                    "");
            addStep3AddTestCases(tour, "select-test-cases", "Now, let's add some test cases to your test suite.", "");
            addStep4ApplySelectedTestCases(tour,
                    "add-test-cases",
                    "Select all the test cases that are appropriate to your suite. Then, click [OK].",
                    "");
            addStep5ConfigTestSuite(tour,
                    "config-test-suite",
                    "Expand the \"Execution Information\" to configure your test suite and help the test be more accurate ...",
                    "");
            addStep6ConfigTimeout(tour,
                    "config-timeout",
                    "... by avoiding timing issues with an appropriate timeout, ...",
                    "");
            addStep7ConfigRetry(tour,
                    "config-retry",
                    "... or controlling test flakiness with some retry strategies.",
                    "");
            addStep8RunYourTestSuite(tour, "run-test-suite", "Looking good! Now, it's time to run your test suite.", "");
            addStep9WaitForLauncher(tour, "wait-for-launcher", "", "");
            addStep10CheckTheResult(tour,
                    "check-the-result",
                    "Okay, it's done! Let's check the results to make sure that all the tests passed.",
                    "");
            addStep11SendReportToYourTeam(tour,
                    "share-reports",
                    "Oh, and one more thing! You can also set up to automatically send reports to your teammates via email.",
                    "");

            // The end callback first undoes what the steps set up: it closes the overlay and marks
            // the recorder and saving dialogs as closable again.
            tour.onEnd(() -> {
                Trackings.trackTourAction(tour.getType().name(), TourAction.END.name());
                
                DialogUtil.close(mainOverlay);
                
                DialogUtil.setCanClose(ShellManager.getWebRecorderDialog(), true);
                DialogUtil.setCanClose(ShellManager.getTestCaseSavingDialog(), true);
                DialogUtil.setCanClose(ShellManager.getTestObjectsSavingDialog(), true);
            
                // Completion is recorded when the tour was skipped, or when it ran to its end
                // without being terminated. Skipped ends after saving and refreshing. Not skipped
                // and not terminated saves, refreshes and then opens the overview below.
                // Terminated and not skipped records nothing and opens nothing.
                if (tour.isSkipped() || !tour.isTerminated()) {
                    UserProfile curProfile = UserProfileHelper.getCurrentProfile();
                    curProfile.addCompletedTour(tour.getType().name());
                    UserProfileHelper.saveProfile(curProfile);
                    
                    TourEventBroker.refreshPageAfterCompletedTour(QuickStartTourType.ANALYZE_TEST_ACTIVITIES);
                    
                    if (tour.isSkipped()) {
                        return;
                    }
                }

                if (!tour.isTerminated()) {
                    QuickStartTourType tourType = QuickStartController.getCurrentTourTypeFromQuickStartPart();
                    new OpenQuickStartOverviewHandler().execute(tourType, QuickStartTourType.TEST_PLANNING, 
                            QuickStartTourType.ANALYZE_TEST_ACTIVITIES);
                }
                
            });
            tour.start();
        });
    }

    /**
     * Step 1 highlights the "Test Suites" text in the main shell. It uses waitToEnd to poll until
     * ComponentFinder finds a "New" shell holding the text "Test Suite", which is how the menu
     * choice is detected.
     */
    private void addStep1CreateNewTestSuite(KatalonTour testPlanningTour, String name, String title,
            String description) {
        StepInfo stepInfo = new StepInfo(name, title, description);
        stepInfo.dialogFinder = (timer) -> ShellManager.getMainShell();
        stepInfo.targetFinder = (mainShell) -> ComponentFinder.findByText(mainShell, "Test Suites");
        stepInfo.triggerWhenClickTarget = true;
        stepInfo.keepOverlay = true;
        // Creating the overlay here sets the shared field that later beforeStep blocks read, so
        // those steps depend on this one running first. The step also adopts the overlay as both
        // its own overlay and its parent overlay.
        stepInfo.beforeStep = () -> {
            mainOverlay = createOverlay();
            mainOverlay.open();

            stepInfo.overlay = mainOverlay;
            stepInfo.parentOverlay = mainOverlay;
        };
        stepInfo.waitToEnd = (timer) -> {
            Shell newTestSuiteShell = ComponentFinder.findShell("New");
            if (newTestSuiteShell != null && ComponentFinder.findByText(newTestSuiteShell, "Test Suite") != null) {
                return true;
            }

            return false;
        };
        createStep(testPlanningTour, stepInfo);
    }

    /**
     * Step 2 waits for the New Test Suite dialog, locks it so it can only be left through OK, and
     * captures the entered name when OK is clicked.
     */
    private void addStep2InputTestSuiteInfo(KatalonTour testPlanningTour, String name, String title,
            String description) {
        StepInfo stepInfo = new StepInfo(name, title, description);
        stepInfo.blockingUI = false;
        // Returns null until the dialog exists. Once it is found, closing and Cancel are disabled
        // so the user finishes through OK, and afterStep undoes both.
        stepInfo.dialogFinder = (timer) -> {
            Shell newTestSuiteShell = ComponentFinder.findShell("New");
            boolean isNewTestSuiteDialog = newTestSuiteShell != null
                    && ComponentFinder.findByText(newTestSuiteShell, "Test Suite") != null;
            if (!isNewTestSuiteDialog) {
                return null;
            }

            DialogUtil.setCanClose(newTestSuiteShell, false);
            Button cancelButton = ComponentFinder.findByTypeAndText(newTestSuiteShell, Button.class, "Cancel");
            cancelButton.setEnabled(false);

            return newTestSuiteShell;
        };
        stepInfo.targetFinder = (dialog) -> ComponentFinder.findByTypeAndText(dialog, Button.class, "OK");
        stepInfo.triggerWhenClickTarget = true;
        stepInfo.customClickHandler = (event) -> {
            Label nameLabel = ComponentFinder.findByTypeAndText(((Button) event.widget).getShell(),
                    Label.class, "Name");
            // The Text is taken as the second child of the Name label's parent, so this depends on
            // the input sitting right after the label in that container.
            Text nameInput = (Text) nameLabel.getParent().getChildren()[1];
            testSuiteName = nameInput.getText();
        };
        stepInfo.beforeStep = () -> {
            stepInfo.parentOverlay = mainOverlay;
        };
        // Looks the dialog up again instead of keeping a reference, and does nothing if it is no
        // longer open.
        stepInfo.afterStep = () -> {
            Shell newTestSuiteShell = ComponentFinder.findShell("New");
            boolean isNewTestSuiteDialog = newTestSuiteShell != null
                    && ComponentFinder.findByText(newTestSuiteShell, "Test Suite") != null;
            if (!isNewTestSuiteDialog) {
                return;
            }

            DialogUtil.setCanClose(newTestSuiteShell, true);
            Button cancelButton = ComponentFinder.findByTypeAndText(newTestSuiteShell, Button.class, "Cancel");
            cancelButton.setEnabled(true);
        };
        createStep(testPlanningTour, stepInfo);
    }

    /**
     * Step 3 points at the "Add" tool item inside the editor Composite whose text matches the
     * suite name recorded in step 2.
     */
    private void addStep3AddTestCases(KatalonTour testPlanningTour, String name, String title, String description) {
        StepInfo stepInfo = new StepInfo(name, title, description);
        stepInfo.dialogFinder = (timer) -> ShellManager.getMainShell();
        stepInfo.targetFinder = (dialog) -> {
            Widget testSuitePart = ComponentFinder.findByTypeAndText(dialog, Composite.class, testSuiteName);
            return ComponentFinder.findByTypeAndText(testSuitePart, ToolItem.class, "Add");
        };
        stepInfo.waitToStartTimeout = 0;
        stepInfo.triggerWhenClickTarget = true;
        stepInfo.keepOverlay = true;
        stepInfo.beforeStep = () -> {
            stepInfo.overlay = mainOverlay;
            stepInfo.parentOverlay = mainOverlay;
        };
        createStep(testPlanningTour, stepInfo);
    }

    /**
     * Step 4 locks the Test Case Browser in the same way as step 2, then highlights its OK button.
     */
    private void addStep4ApplySelectedTestCases(KatalonTour testPlanningTour, String name, String title,
            String description) {
        StepInfo stepInfo = new StepInfo(name, title, description);
        // Returns null until the browser shell exists. The 500 ms polling started here stops
        // itself once that shell is disposed.
        stepInfo.dialogFinder = (timer) -> {
            Shell testCaseBrowserShell = ComponentFinder.findShell("Test Case Browser");
            if (testCaseBrowserShell != null) {
                DialogUtil.setCanClose(testCaseBrowserShell, false);
                Button cancelButton = ComponentFinder.findByTypeAndText(testCaseBrowserShell, Button.class,
                        "Cancel");
                cancelButton.setEnabled(false);

                Button okButton = ComponentFinder.findByTypeAndText(testCaseBrowserShell, Button.class, "OK");

                // Keep the OK button enabled only while at least one test case is checked
                UITimeUtil.setInterval((timer1) -> {
                    if (ControlUtil.isDisposed(testCaseBrowserShell)) {
                        timer1.cancel();
                        return;
                    }
                    Tree testCaseTree = ComponentFinder.findByType(testCaseBrowserShell, Tree.class);
                    // The checked tree viewer is reached reflectively: the Tree's
                    // "org.eclipse.jface.columnViewer" data entry, then that object's "viewer"
                    // field, cast to ContainerCheckedTreeViewer.
                    Object columnViewer = testCaseTree.getData("org.eclipse.jface.columnViewer");
                    ContainerCheckedTreeViewer checkedTreeViewer = (ContainerCheckedTreeViewer) ObjectUtil
                            .getField(columnViewer, "viewer");
                    boolean hasSelectedAnyTestCase = checkedTreeViewer.getCheckedElements().length > 0;

                    // The state is set only when it differs, so the button is not set again on
                    // every 500 ms tick.
                    if (okButton.getEnabled() != hasSelectedAnyTestCase) {
                        okButton.setEnabled(hasSelectedAnyTestCase);
                    }
                }, 500);
            }

            return testCaseBrowserShell;
        };
        stepInfo.targetFinder = (dialog) -> ComponentFinder.findByTypeAndText(dialog, Button.class, "OK");
        stepInfo.waitToStartTimeout = 0;
        stepInfo.blockingUI = false;
        stepInfo.triggerWhenClickTarget = true;
        stepInfo.keepOverlay = false;
        stepInfo.beforeStep = () -> {
            stepInfo.parentOverlay = mainOverlay;
        };
        // Restores closing and Cancel if the browser is still open. The OK polling ends by itself
        // once the shell is disposed.
        stepInfo.afterStep = () -> {
            Shell testCaseBrowserShell = ComponentFinder.findShell("Test Case Browser");
            if (testCaseBrowserShell != null) {
                DialogUtil.setCanClose(testCaseBrowserShell, true);

                Button cancelButton = ComponentFinder.findByTypeAndText(testCaseBrowserShell, Button.class,
                        "Cancel");
                cancelButton.setEnabled(true);
            }
        };
        createStep(testPlanningTour, stepInfo);
    }

    /**
     * Step 5 highlights the container of the "Execution Information" label, and advances when the
     * label or its caret is pressed.
     */
    private void addStep5ConfigTestSuite(KatalonTour testPlanningTour, String name, String title,
            String description) {
        StepInfo stepInfo = new StepInfo(name, title, description);
        stepInfo.dialogFinder = (timer) -> ShellManager.getMainShell();
        stepInfo.targetFinder = (dialog) -> {
            Widget testSuitePart = ComponentFinder.findByTypeAndText(dialog, Composite.class, testSuiteName);
            Label configurationLabel = ComponentFinder.findByTypeAndText(testSuitePart, Label.class,
                    "Execution Information");

            // The caret is the first child of the label's parent. Both it and the label get a
            // MouseDown handler that calls next(), which is why triggerWhenClickTarget is false
            // here.
            Widget configurationCaret = ComponentSelector.from(configurationLabel).parent().firstChild().get(); 
            ComponentEventUtil.replaceEventListener(configurationCaret, (event) -> {
                testPlanningTour.next();
            }, new int[] { SWT.MouseDown });

            ComponentEventUtil.replaceEventListener(configurationLabel, (event) -> {
                testPlanningTour.next();
            }, new int[] { SWT.MouseDown });
            
            return configurationLabel.getParent();
        };
        stepInfo.waitToStartTimeout = 0;
        stepInfo.triggerWhenClickTarget = false;
        stepInfo.keepOverlay = true;
        stepInfo.beforeStep = () -> {
            stepInfo.overlay = mainOverlay;
            stepInfo.parentOverlay = mainOverlay;
        };
        createStep(testPlanningTour, stepInfo);
    }

    /**
     * Step 6 highlights the "Implicit timeout" group in the suite editor. nextable is set instead
     * of waiting for a click on the target.
     */
    private void addStep6ConfigTimeout(KatalonTour testPlanningTour, String name, String title, String description) {
        StepInfo stepInfo = new StepInfo(name, title, description);

        stepInfo.dialogFinder = (timer) -> ShellManager.getMainShell();
        stepInfo.targetFinder = (dialog) -> {
            Widget testSuitePart = ComponentFinder.findByTypeAndText(dialog, Composite.class, testSuiteName);
            return ComponentFinder.findByTypeAndText(testSuitePart, Group.class, "Implicit timeout");
        };
        stepInfo.keepOverlay = true;
        stepInfo.nextable = true;
        stepInfo.beforeStep = () -> {
            stepInfo.overlay = mainOverlay;
            stepInfo.parentOverlay = mainOverlay;
        };
        createStep(testPlanningTour, stepInfo);
    }

    /**
     * Step 7 highlights the retry settings, taken as the child picked by children(1) from the
     * parent of the "Implicit timeout" group, so it depends on that container's layout.
     */
    private void addStep7ConfigRetry(KatalonTour testPlanningTour, String name, String title, String description) {
        StepInfo stepInfo = new StepInfo(name, title, description);
        stepInfo.dialogFinder = (timer) -> ShellManager.getMainShell();
        stepInfo.targetFinder = (dialog) -> {
            Widget testSuitePart = ComponentFinder.findByTypeAndText(dialog, Composite.class, testSuiteName);
            Group timeoutGroup = ComponentFinder.findByTypeAndText(testSuitePart, Group.class,
                    "Implicit timeout");
            return ComponentSelector.from(timeoutGroup).parent().children(1).get();
        };
        stepInfo.keepOverlay = true;
        stepInfo.nextable = true;
        stepInfo.beforeStep = () -> {
            stepInfo.overlay = mainOverlay;
            stepInfo.parentOverlay = mainOverlay;
        };
        createStep(testPlanningTour, stepInfo);
    }

    private void addStep8RunYourTestSuite(KatalonTour testPlanningTour, String name, String title,
            String description) {
        StepInfo stepInfo = new StepInfo(name, title, description);
        stepInfo.dialogFinder = (timer) -> ShellManager.getMainShell();
        stepInfo.targetFinder = (mainShell) -> ComponentFinder.findByTypeAndText(mainShell, ToolItem.class, "/Run.*/");
        stepInfo.keepOverlay = true;
        stepInfo.triggerWhenClickTarget = true;
        // Only when event.detail is SWT.ARROW, waits for the "Run" menu under the tool item and passes the
        // click to it. Choosing from that menu advances the tour.
        stepInfo.customClickHandler = (event) -> {
            if (event.detail == SWT.ARROW) {
                Widget runButton = ComponentFinder.findByTypeAndText(ShellManager.getMainShell(), ToolItem.class,
                        "/Run.*/");
                
                // Cancelling the previous wait first means repeated arrow clicks leave only one
                // poll for the menu. The poll stores its timer in the field so that the next click
                // can cancel it.
                UITimeUtil.cancel(waitForRunMenuTimer); 
                UITimeUtil.waitFor((timer) -> {
                    waitForRunMenuTimer = timer;
                    if (ComponentFinder.findByTypeAndText(runButton, Menu.class, "Run") != null) {
                        return true;
                    }
                    return false;
                }, () -> {
                    Menu runMenu = ComponentFinder.findByTypeAndText(runButton, Menu.class, "Run");
                    ComponentEventUtil.handleDropdownClick(runMenu, event, () -> {
                        testPlanningTour.next();
                    });
                }, 0);
            }
        };
        stepInfo.beforeStep = () -> {
            stepInfo.overlay = mainOverlay;
            stepInfo.parentOverlay = mainOverlay;
        };
        createStep(testPlanningTour, stepInfo);
    }

    /**
     * Step 9 has no dialog or target. Its mainScript polls until any launcher is running, then
     * moves on to step 10.
     */
    private void addStep9WaitForLauncher(KatalonTour testPlanningTour, String name, String title,
            String description) {
        StepInfo stepInfo = new StepInfo(name, title, description);
        stepInfo.waitToStartTimeout = 0;
        stepInfo.mainScript = () -> {
            UITimeUtil.waitFor((timer1) -> {
                return LauncherManager.getInstance().isAnyLauncherRunning();
            }, () -> {                
                testPlanningTour.next();
            });
        };
        createStep(testPlanningTour, stepInfo);
    }

    /**
     * Step 10 waits through waitToStart until no launcher is running, then points at the console
     * part stack in the main shell.
     */
    private void addStep10CheckTheResult(KatalonTour testPlanningTour, String name, String title,
            String description) {
        StepInfo stepInfo = new StepInfo(name, title, description);
        stepInfo.beforeStep = () -> {
            stepInfo.overlay = mainOverlay;
            stepInfo.parentOverlay = mainOverlay;
        };
        stepInfo.waitToStartTimeout = 0;
        stepInfo.waitToStart = (timer) -> {
            return !LauncherManager.getInstance().isAnyLauncherRunning();
        };

        stepInfo.dialogFinder = (timer) -> ShellManager.getMainShell();
        stepInfo.targetFinder = (mainShell) -> (Composite) KatalonPartHelper.getConsolePartStack().getWidget();

        // Places the guide at the target's bottom-right corner with an 8-pixel margin, using
        // element 1 as the dialog bounds and element 2 as the target bounds. For example, a target
        // at x 100, y 50, sized 600 by 400, and a dialog sized 300 by 120 give x = 100 + 600 - 300
        // - 8 = 392 and y = 50 + 400 - 120 - 8 = 322.
        stepInfo.guidingDialogPositionProvider = (dialog, targetAndReference) -> {
            Rectangle dialogArea = (Rectangle) targetAndReference[1];
            Rectangle targetArea = (Rectangle) targetAndReference[2];
            return new Point(targetArea.x + targetArea.width - dialogArea.width - 8,
                    targetArea.y + targetArea.height - dialogArea.height - 8);
        };
        stepInfo.nextable = true;
        stepInfo.keepOverlay = true;
        
        createStep(testPlanningTour, stepInfo);
    }

    /**
     * Step 11 reuses step 10's target and placement. Its next button reads ">> Learn more", and
     * afterStep opens the report-sharing documentation link.
     */
    private void addStep11SendReportToYourTeam(KatalonTour testPlanningTour, String name, String title,
            String description) {
        StepInfo stepInfo = new StepInfo(name, title, description);
        stepInfo.beforeStep = () -> {
            stepInfo.overlay = mainOverlay;
            stepInfo.parentOverlay = mainOverlay;

        };

        stepInfo.dialogFinder = (timer) -> ShellManager.getMainShell();
        stepInfo.targetFinder = (mainShell) -> (Composite) KatalonPartHelper.getConsolePartStack().getWidget();

        stepInfo.guidingDialogPositionProvider = (dialog, targetAndReference) -> {
            Rectangle dialogArea = (Rectangle) targetAndReference[1];
            Rectangle targetArea = (Rectangle) targetAndReference[2];
            return new Point(targetArea.x + targetArea.width - dialogArea.width - 8,
                    targetArea.y + targetArea.height - dialogArea.height - 8);
        };
        stepInfo.nextable = true;
        stepInfo.nextButtonText = ">> Learn more";
        stepInfo.afterStep = () -> {
            ComponentUtil.triggerLink(DocumentationMessageConstants.SEND_REPORT_TO_YOUR_TEAM);
        };
        createStep(testPlanningTour, stepInfo);
    }

    /**
     * Wraps the record in a GeneralTourStep bound to the tour and adds it to the tour. execute
     * calls the builders in step order, from step 1 to step 11.
     */
    private static void createStep(KatalonTour testPlanningTour, StepInfo stepInfo) {
        testPlanningTour.addStep(new GeneralTourStep(testPlanningTour, stepInfo));
    }

    /**
     * Builds the shared overlay over the main shell at alpha 20.
     */
    private static HighlightOverlay createOverlay() {
        HighlightOverlay overlay = new HighlightOverlay(ShellManager.getMainShell());
        overlay.setAlpha(20);

        ComponentEventUtil.onClick(overlay, (event) -> {
            // SWT reports consecutive clicks in event.count, so five rapid clicks on the overlay
            // close it and track the tour as BROKEN.
            if (event.count == 5) {
                overlay.close();
                Trackings.trackTourAction(QuickStartTourType.TEST_PLANNING.name(),
                        TourAction.BROKEN.name());
            }
        });

        return overlay;
    }

    /**
     * Returns the name captured in step 2, or null before that step records it.
     */
    public String getTestSuiteName() {
        return testSuiteName;
    }
}
