/*
 * Builds and starts a thirteen-step guided tour in which the user records a web test with the
 * recorder, saves it as a test case, runs it and reads the result. execute schedules the whole
 * build on the UI thread, and each addStep method fills a StepInfo that createStep wraps in a
 * GeneralTourStep, so the order of the calls is the order of the tour. Instance fields carry state
 * from earlier steps to later ones: the main overlay from step 1, the recorder overlay and
 * recorder shell from step 2, and the Run-menu poll timer of step 11. The end callback unlocks the
 * dialogs the steps locked and records completion in the user profile.
 */
package com.evvania.katalon.composer.tour;

import com.evvania.katalon.application.helper.UserProfileHelper;
import com.evvania.katalon.application.userprofile.UserProfile;
import com.evvania.katalon.application.utils.ApplicationContext;
import com.evvania.katalon.composer.components.impl.overlay.HighlightOverlay;
import com.evvania.katalon.composer.components.services.UISynchronizeService;
import com.evvania.katalon.composer.components.util.ComponentDataUtil;
import com.evvania.katalon.composer.components.util.ComponentEventUtil;
import com.evvania.katalon.composer.components.util.ComponentFinder;
import com.evvania.katalon.composer.components.util.ComponentUtil;
import com.evvania.katalon.composer.components.util.ControlUtil;
import com.evvania.katalon.composer.components.util.DialogUtil;
import com.evvania.katalon.composer.components.util.ShellManager;
import com.evvania.katalon.composer.components.util.UITimeUtil;
import com.evvania.katalon.composer.handlers.OpenQuickStartOverviewHandler;
import com.evvania.katalon.composer.helpers.KatalonPartHelper;
import com.evvania.katalon.composer.quickstart.QuickRecordGuidingDialogV2;
import com.evvania.katalon.constants.GlobalMessageConstants;
import com.evvania.katalon.core.util.ObjectUtil;
import com.evvania.katalon.execution.launcher.manager.LauncherManager;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

public class WebTestingTourHandler {
    /**
     * Text of the recorder's stop tool item, used by steps 4 and 5 to find it in the recorder
     * dialog.
     */
    private static final String STOP_RECORDING = "Stop recording";

    /**
     * Created in step 1's beforeStep and closed in the end callback; later steps reuse it as their
     * overlay or parent overlay, so it is null until step 1 has run.
     */
    private HighlightOverlay mainOverlay;
    /**
     * Copied from step 2's overlay in its afterStep, then reused as the overlay of steps 3, 5 and
     * 6.
     */
    private HighlightOverlay recorderOverlay;
    /**
     * Set by step 2's setupDialog; steps 5 and 7 read it directly and rely on step 2 having run
     * first.
     */
    private Shell recorderDialogShell;
    /**
     * Holds the latest poll timer of step 11's dropdown wait, so a second arrow click can cancel
     * the earlier poll before starting another.
     */
    private Timer waitForRunMenuTimer;

    /**
     * Recorded-step count that step 5 subtracts from countAllSteps before it checks for three user
     * actions.
     */
    private static final int NUM_DEFAULT_STEPS = 2;

    @Execute
    public void execute() {
        // The tour is built asynchronously on the UI thread because its steps read and change SWT
        // widgets.
        UISynchronizeService.asyncExec(() -> {
            KatalonTour tour = new KatalonTour(QuickStartTourType.WEB_TESTING);

            String firstName = ApplicationContext.getInstance().getUserFirstName();
            // A name such as "Sam" becomes " Sam", so the greeting reads "Hi Sam!"; a blank or
            // null name becomes "", giving "Hi!".
            firstName = StringUtils.isNotBlank(firstName) ? MessageFormat.format(" {0}", firstName) : "";

            // Each message goes in as the step title, and every description is passed as empty.
            addStep1OpenRecorder(tour, "open-recorder", MessageFormat.format("Hi{0}! Welcome to our onboarding tour: \"Create and Run your First Test\".", firstName) + "\r\n" + "\r\n" + "Let's start by clicking on this button to open Web Recorder!", "");

            addStep2SetupRecorder(tour, "setup-recorder", "With the Web Recorder, you can perform common actions on the web and turn them directly into test steps.\r\n" + "\r\n" + "Now, what website would you like to test?", "");

            addStep3StartRecording(tour, "start-recording", "Web Recorder makes generating test scripts easy and natural.\r\n" + "\r\n" + "Let's start recording! If you're ready, click on the [Record] button.", "");

            addStep4ManualTestTheWebPage(tour, "test-the-web-page", "Go ahead and interact with the page. Perform at least three actions." + System.lineSeparator() + " " + System.lineSeparator() + "Every action you perform is highlighted in red." + System.lineSeparator() + " " + System.lineSeparator() + "All your actions on this web page are captured as test steps like this.", "");

            addStep5StopRecording(tour, "stop-recording", "Done? You can stop recording now. Click on the [Stop] button here.", "");

            addStep6SaveRecording(tour, "save-recording", "Now, let's save your test case. Click on the [Save Script] button.", "");

            addStep7SaveTestObjects(tour, "save-test-objects", "Remember those buttons you clicked on that web page? Those are \"web elements\", and were saved together with your actions.\r\n" + "\r\n" + "Let's add these captured elements to our Object Repository! You will need them later. Click [OK].", "");

            addStep8SaveTestCase(tour, "save-test-case", "You now have everything you need: test steps saved as a script, and the web elements they interact with. We can now create a new test case. Give it a name and click [OK].", "");

            addStep9ShowTestsExplorer(tour, "show-test-explorer", "Voilà! You've just created your very first test case. It is stored under the \"Test Cases\" folder. ", "");

            addStep10ShowTestEditor(tour, "show-test-case-editor", "This editor view is where you can adjust your test case in both manual and script view.", "");

            addStep11RunYourTest(tour, "run-test-case", "Amazing! Now let's run this test and see how it works! Click on the [Run] button.", "");

            // This step has an empty title and no dialog or target; it only waits in the
            // background.
            addStep12WaitForLauncher(tour, "wait-for-launcher", "", "");

            addStep13CheckTheResult(tour, "check-the-result", "You've just completed your first automation test!\r\n" + "\r\n" + "Let's check the results to see if all the steps passed.", "");

            // Closes the shared overlay and re-allows closing and OK on the recorder, test case
            // and test object dialogs, since earlier steps may have locked them.
            tour.onEnd(() -> {
                Trackings.trackTourAction(tour.getType().name(), TourAction.END.name());

                DialogUtil.close(mainOverlay);
                DialogUtil.setCanCloseAndClickOK(ShellManager.getWebRecorderDialog(), true);
                DialogUtil.setCanCloseAndClickOK(ShellManager.getTestCaseSavingDialog(), true);
                DialogUtil.setCanCloseAndClickOK(ShellManager.getTestObjectsSavingDialog(), true);

                // A skipped tour or one that was not terminated marks both the web-testing and
                // generic-testing tours as completed, saves the profile and refreshes the
                // test-planning quick start page; a skipped tour returns here, so it never opens
                // the overview.
                if (tour.isSkipped() || !tour.isTerminated()) {
                    UserProfile curProfile = UserProfileHelper.getCurrentProfile();
                    curProfile.addCompletedTour(tour.getType().name());
                    curProfile.addCompletedTour(QuickStartTourType.GENERIC_TESTING.name());
                    UserProfileHelper.saveProfile(curProfile);
                    TourEventBroker.refreshPageAfterCompletedTour(QuickStartTourType.TEST_PLANNING);

                    if (tour.isSkipped()) {
                        return;
                    }
                }

                // Only a tour that was not terminated opens the quick start overview, pointed at
                // test planning.
                if (!tour.isTerminated()) {
                    new OpenQuickStartOverviewHandler().execute(tour.getType(), QuickStartTourType.TEST_PLANNING);
                }
            });

            // Started only after all steps and the end callback are registered.
            tour.start();
        });
    }

    /**
     * Highlights the Record Web tool item in the main shell, and a click on it advances the tour.
     * beforeStep creates the shared overlay and makes it both this step's overlay and its parent
     * overlay. keepOverlay leaves it open for the steps that follow.
     */
    private void addStep1OpenRecorder(KatalonTour webTestingTour, String name, String title, String description) {
        StepInfo stepInfo = new StepInfo(name, title, description);
        stepInfo.dialogFinder = (timer) -> ShellManager.getMainShell();
        stepInfo.targetFinder = (mainShell) -> ComponentFinder.findByTypeAndText(mainShell, ToolItem.class, "Record Web");
        stepInfo.triggerWhenClickTarget = true;
        stepInfo.keepOverlay = true;
        stepInfo.beforeStep = () -> {
            mainOverlay = createOverlay();
            mainOverlay.open();

            stepInfo.overlay = mainOverlay;
            stepInfo.parentOverlay = mainOverlay;
        };
        createStep(webTestingTour, stepInfo);
    }

    /**
     * Waits for the web recorder dialog, stores its shell and blocks closing it and clicking OK
     * until step 6 re-enables OK. The URL input is highlighted and the user moves on with Next.
     * afterStep keeps this step's overlay as recorderOverlay for steps 3, 5 and 6.
     */
    private void addStep2SetupRecorder(KatalonTour webTestingTour, String name, String title, String description) {
        StepInfo stepInfo = new StepInfo(name, title, description);
        stepInfo.dialogFinder = (timer) -> ShellManager.getWebRecorderDialog();
        stepInfo.setupDialog = (dialog) -> {
            recorderDialogShell = dialog;
            DialogUtil.setCanCloseAndClickOK(dialog, false);
        };
        stepInfo.targetFinder = (dialog) -> {
            // The URL input is the control next to the "URL" label
            Label urlLabel = ComponentFinder.findByTypeAndText(dialog, Label.class, "URL");
            // Takes the child at index 1 of the label's parent, so it depends on the order of
            // controls in that composite.
            return urlLabel.getParent().getChildren()[1];
        };
        stepInfo.nextable = true;
        stepInfo.keepOverlay = true;
        stepInfo.beforeStep = () -> stepInfo.parentOverlay = mainOverlay;
        stepInfo.afterStep = () -> recorderOverlay = stepInfo.overlay;
        createStep(webTestingTour, stepInfo);
    }

    /**
     * Highlights the Record tool item in the recorder dialog and reuses the recorder overlay; a
     * click on the item's body advances the tour.
     */
    private void addStep3StartRecording(KatalonTour webTestingTour, String name, String title, String description) {
        StepInfo stepInfo = new StepInfo(name, title, description);
        stepInfo.dialogFinder = (timer) -> ShellManager.getWebRecorderDialog();
        stepInfo.targetFinder = (dialog) -> ComponentFinder.findByTypeAndText(dialog, ToolItem.class, "Record");
        stepInfo.triggerWhenClickTarget = true;
        stepInfo.customClickHandler = (event) -> {
            // Dropdown arrow of the tool item was clicked
            if (event.detail == SWT.ARROW) {
                // For an arrow click, every option in the dropdown shell except one whose text is
                // "Empty" (case ignored) gets its click action replaced so that picking it
                // advances the tour.
                Shell activeDropdown = ComponentFinder.findShell("control.type.dropdown");
                List<Widget> options = ComponentFinder.findAll(activeDropdown, ComponentFinder.TypeFilter(ToolItem.class));

                options.forEach((option) -> {
                    if (ComponentDataUtil.getAnyText(option).equalsIgnoreCase("Empty")) {
                        return;
                    }

                    ComponentEventUtil.replaceClickAction(option, (event1) -> webTestingTour.next());
                });
            }
        };
        stepInfo.keepOverlay = true;
        stepInfo.beforeStep = () -> {
            stepInfo.overlay = recorderOverlay;
            stepInfo.parentOverlay = mainOverlay;
        };
        createStep(webTestingTour, stepInfo);
    }

    /**
     * Has no dialog or target; mainScript polls until the stop button becomes enabled, then after
     * a delay opens a guiding dialog with this step's title and description on the last active
     * shell and advances. If the stop button is disposed, the poll is cancelled and neither
     * happens.
     */
    private void addStep4ManualTestTheWebPage(KatalonTour webTestingTour, String name, String title, String description) {
        StepInfo stepInfo = new StepInfo(name, title, description);
        stepInfo.mainScript = () -> {
            UITimeUtil.waitFor((timer) -> {
                ToolItem stopButton = ComponentFinder.findByTypeAndText(ShellManager.getWebRecorderDialog(), ToolItem.class, STOP_RECORDING);

                if (ControlUtil.isDisposed(stopButton)) {
                    timer.cancel();
                    return false;
                }

                return stopButton.getEnabled();
            }, () -> {
                // Delay of 2000 ms before the guidance dialog opens and the tour advances.
                UITimeUtil.setTimeout(() -> {
                    QuickRecordGuidingDialogV2 guidingDialog = new QuickRecordGuidingDialogV2(ShellManager.getLastActiveAliveShell(), stepInfo.title, stepInfo.description);
                    guidingDialog.open();
                    webTestingTour.next();
                }, 2000L);
            }, 0L);
        };
        createStep(webTestingTour, stepInfo);
    }

    /**
     * Highlights the stop button, but waitToStart holds the step back until enough actions are
     * recorded or the browser has closed.
     */
    private void addStep5StopRecording(KatalonTour webTestingTour, String name, String title, String description) {
        StepInfo stepInfo = new StepInfo(name, title, description);
        stepInfo.dialogFinder = (timer) -> ShellManager.getWebRecorderDialog();
        stepInfo.targetFinder = (dialog) -> ComponentFinder.findByTypeAndText(dialog, ToolItem.class, STOP_RECORDING);
        stepInfo.triggerWhenClickTarget = true;
        stepInfo.keepOverlay = true;
        stepInfo.beforeStep = () -> {
            stepInfo.overlay = recorderOverlay;
            stepInfo.parentOverlay = mainOverlay;
        };
        stepInfo.waitToStart = (timer) -> {
            // Once the recorder is disposed, polling is cancelled and false is returned, so this
            // check never starts the step.
            if (recorderDialogShell.isDisposed()) {
                timer.cancel();
                return false;
            }

            Object recorderDialog = recorderDialogShell.getData();
            // Reads the recorder dialog object stored as the shell's data and calls countAllSteps
            // on it by name, with 0 as the default.
            int numSteps = (Integer) ObjectUtil.invokeGet(recorderDialog, "countAllSteps", 0);
            ToolItem stopButton = ComponentFinder.findByTypeAndText(recorderDialogShell, ToolItem.class, STOP_RECORDING);
            // The browser counts as closed when some steps exist and the stop button is still
            // alive but disabled.
            boolean isBrowserClosed = numSteps > 0 && !ControlUtil.isDisposed(stopButton) && !stopButton.getEnabled();

            // Wait until the user has recorded at least three actions beyond the default ones
            if (((numSteps - NUM_DEFAULT_STEPS) < 3) && !isBrowserClosed) {
                // Worked example: countAllSteps 4 gives 4 − 2 = 2 user actions and keeps waiting
                // unless the browser closed; 5 gives 3, and the step starts.
                return false;
            }

            return true;
        };
        stepInfo.waitToStartTimeout = 0L;
        // While the step is active, a poll advances it when the browser closes before the user
        // clicks Stop; polling stops once the recorder is disposed or the step has ended.
        stepInfo.additionalScript = (step) -> {
            UITimeUtil.waitFor((timer) -> {
                if (recorderDialogShell.isDisposed() || step.isEnded()) {
                    timer.cancel();
                    return true;
                }

                Object recorderDialog = recorderDialogShell.getData();
                int numSteps = (Integer) ObjectUtil.invokeGet(recorderDialog, "countAllSteps", 0);
                ToolItem stopButton = ComponentFinder.findByTypeAndText(recorderDialogShell, ToolItem.class, STOP_RECORDING);
                boolean isBrowserClosed = numSteps > 0 && !ControlUtil.isDisposed(stopButton) && !stopButton.getEnabled();

                if (isBrowserClosed) {
                    if (!step.isEnded()) {
                        step.next();
                        return true;
                    }
                }

                return false;
            });
        };
        createStep(webTestingTour, stepInfo);
    }

    /**
     * Re-enables OK on the recorder dialog, blocked since step 2, and highlights its Save Script
     * button, whose click advances the tour.
     */
    private void addStep6SaveRecording(KatalonTour webTestingTour, String name, String title, String description) {
        StepInfo stepInfo = new StepInfo(name, title, description);
        stepInfo.dialogFinder = (timer) -> ShellManager.getWebRecorderDialog();
        stepInfo.setupDialog = (dialog) -> DialogUtil.setCanClickOK(dialog, true);
        stepInfo.targetFinder = (dialog) -> ComponentFinder.findByTypeAndText(dialog, Button.class, "Save Script");
        stepInfo.triggerWhenClickTarget = true;
        stepInfo.keepOverlay = true;
        stepInfo.beforeStep = () -> {
            stepInfo.overlay = recorderOverlay;
            stepInfo.parentOverlay = mainOverlay;
        };
        createStep(webTestingTour, stepInfo);
    }

    private void addStep7SaveTestObjects(KatalonTour webTestingTour, String name, String title, String description) {
        StepInfo stepInfo = new StepInfo(name, title, description);
        // Polled with a timer, and on each poll it re-allows closing the recorder. If the test
        // case dialog is already open, no object dialog appeared, so polling stops and the tour
        // moves on to step 8. Otherwise it returns the test object dialog, which is null until it
        // opens.
        stepInfo.dialogFinder = (timer) -> {
            DialogUtil.setCanClose(recorderDialogShell, true);
            Shell testCaseSavingDialog = ShellManager.getTestCaseSavingDialog();

            if (testCaseSavingDialog != null) {
                UITimeUtil.cancel(timer);
                webTestingTour.next();
                return null;
            }

            Shell testObjectsSavingDialog = ShellManager.getTestObjectsSavingDialog();

            if (testObjectsSavingDialog != null) {
                // While this step is active, Cancel's action is replaced so that it also steps the
                // tour back. afterStep undoes this.
                DialogUtil.setCanClose(testObjectsSavingDialog, false);
                Button cancelButton = ComponentFinder.findByTypeAndText(testObjectsSavingDialog, Button.class, GlobalMessageConstants.DIA_CANCEL);
                ComponentEventUtil.replaceClickAction(cancelButton, (event) -> webTestingTour.back());
            }

            return testObjectsSavingDialog;
        };
        stepInfo.targetFinder = (dialog) -> ComponentFinder.findByTypeAndText(dialog, Button.class, GlobalMessageConstants.DIA_OK);
        stepInfo.blockingUI = false;
        stepInfo.triggerWhenClickTarget = true;
        stepInfo.beforeStep = () -> stepInfo.parentOverlay = mainOverlay;
        // If the test object dialog is still open, re-allows closing it, enables Cancel and
        // restores Cancel's original click action.
        stepInfo.afterStep = () -> {
            Shell testObjectsSavingDialog = ShellManager.getTestObjectsSavingDialog();

            if (testObjectsSavingDialog != null) {
                DialogUtil.setCanClose(testObjectsSavingDialog, true);
                Button cancelButton = ComponentFinder.findByTypeAndText(testObjectsSavingDialog, Button.class, GlobalMessageConstants.DIA_CANCEL);
                cancelButton.setEnabled(true);
                ComponentEventUtil.restoreClickAction(cancelButton);
            }
        };
        createStep(webTestingTour, stepInfo);
    }

    /**
     * Same pattern as step 7 for the test case saving dialog: closing is blocked while the step
     * runs and clicking OK advances the tour. blockingUI is false, as in step 7.
     */
    private void addStep8SaveTestCase(KatalonTour webTestingTour, String name, String title, String description) {
        StepInfo stepInfo = new StepInfo(name, title, description);
        stepInfo.dialogFinder = (timer) -> {
            Shell testCaseSavingDialog = ShellManager.getTestCaseSavingDialog();

            if (testCaseSavingDialog != null) {
                DialogUtil.setCanClose(testCaseSavingDialog, false);
                Button cancelButton = ComponentFinder.findByTypeAndText(testCaseSavingDialog, Button.class, GlobalMessageConstants.DIA_CANCEL);
                // Cancel's action is replaced so that it also stops the tour. afterStep restores the
                // original action and the close state.
                ComponentEventUtil.replaceClickAction(cancelButton, (event) -> webTestingTour.stop());
            }

            return testCaseSavingDialog;
        };
        stepInfo.targetFinder = (dialog) -> ComponentFinder.findByTypeAndText(dialog, Button.class, GlobalMessageConstants.DIA_OK);
        stepInfo.blockingUI = false;
        stepInfo.triggerWhenClickTarget = true;
        stepInfo.afterStep = () -> {
            Shell testCaseSavingDialog = ShellManager.getTestCaseSavingDialog();

            if (testCaseSavingDialog != null) {
                DialogUtil.setCanClose(testCaseSavingDialog, true);
                Button cancelButton = ComponentFinder.findByTypeAndText(testCaseSavingDialog, Button.class, GlobalMessageConstants.DIA_CANCEL);
                cancelButton.setEnabled(true);
                ComponentEventUtil.restoreClickAction(cancelButton);
            }
        };
        createStep(webTestingTour, stepInfo);
    }

    private void addStep9ShowTestsExplorer(KatalonTour webTestingTour, String name, String title, String description) {
        StepInfo stepInfo = new StepInfo(name, title, description);
        stepInfo.dialogFinder = (timer) -> ShellManager.getMainShell();
        stepInfo.targetFinder = (mainShell) -> (Composite) KatalonPartHelper.getExplorerPartStack().getWidget();
        stepInfo.nextable = true;
        stepInfo.nextButtonText = "I see it!";
        stepInfo.keepOverlay = true;
        stepInfo.beforeStep = () -> stepInfo.overlay = mainOverlay;
        // Per the casts, args[0] is the best area and args[2] the target area. The dialog goes at
        // the best x and the vertical middle of the Object Repository tree item, but falls back to
        // the best area's corner unless that y is above the target's bottom. Example: target y
        // 100, height 500, bottom 600; item y 300, height 20 gives y 310, which is used.
        stepInfo.guidingDialogPositionProvider = (shell, args) -> {
            TreeItem objectRepositoryFolder = ComponentFinder.findByTypeAndText(ShellManager.getMainShell(), TreeItem.class, "Object Repository");
            Rectangle bestArea = (Rectangle) args[0];
            Rectangle targetArea = (Rectangle) args[2];
            Rectangle objectRepositoryFolderPos = ComponentUtil.getScreenArea(objectRepositoryFolder);
            Point customDialogPos = new Point(bestArea.x, objectRepositoryFolderPos.y + objectRepositoryFolderPos.height / 2);
            return customDialogPos.y < (targetArea.y + targetArea.height) ? customDialogPos : new Point(bestArea.x, bestArea.y);
        };
        createStep(webTestingTour, stepInfo);
    }

    private void addStep10ShowTestEditor(KatalonTour webTestingTour, String name, String title, String description) {
        StepInfo stepInfo = new StepInfo(name, title, description);
        stepInfo.dialogFinder = (timer) -> ShellManager.getMainShell();
        stepInfo.targetFinder = (mainShell) -> (Composite) KatalonPartHelper.getEditorPartStack().getWidget();
        stepInfo.nextable = true;
        stepInfo.nextButtonText = "I got it!";
        stepInfo.keepOverlay = true;
        stepInfo.beforeStep = () -> stepInfo.overlay = mainOverlay;
        stepInfo.guidingDialogPositionProvider = (shell, args) -> {
            Rectangle bestArea = (Rectangle) args[0];
            Rectangle dialogArea = (Rectangle) args[1];
            // Places the dialog above the best area: with best y 400, dialog height 150, tab
            // height 30 and a zoomed 10 of 10, y is 400 − 150 − 30 − 10 = 210, and x is shifted
            // right by 8.
            return new Point(bestArea.x + 8, bestArea.y - dialogArea.height - ComponentUtil.getTabNavHeight() - ComponentUtil.applyZoom(10));
        };
        createStep(webTestingTour, stepInfo);
    }

    /**
     * Highlights the Run tool item, found by a text pattern; clicking its body advances the tour,
     * and the arrow part is handled below.
     */
    private void addStep11RunYourTest(KatalonTour webTestingTour, String name, String title, String description) {
        StepInfo stepInfo = new StepInfo(name, title, description);
        stepInfo.dialogFinder = (timer) -> ShellManager.getMainShell();
        stepInfo.targetFinder = (mainShell) -> ComponentFinder.findByTypeAndText(mainShell, ToolItem.class, "/Run.*/");
        stepInfo.keepOverlay = true;
        stepInfo.triggerWhenClickTarget = true;
        stepInfo.beforeStep = () -> stepInfo.overlay = mainOverlay;
        stepInfo.customClickHandler = (event) -> {
            // Dropdown arrow of the Run button was clicked
            if (event.detail == SWT.ARROW) {
                Widget runButton = ComponentFinder.findByTypeAndText(ShellManager.getMainShell(), ToolItem.class, "/Run.*/");
                // Cancels any earlier menu poll so each arrow click leaves only one poll running.
                UITimeUtil.cancel(waitForRunMenuTimer);
                // Polls until a Run menu exists under the button and keeps the timer for later
                // cancelling; then handleDropdownClick gets the click event and advances the tour
                // when a menu choice is made.
                UITimeUtil.waitFor((timer) -> {
                    waitForRunMenuTimer = timer;
                    Menu runMenu = ComponentFinder.findByTypeAndText(runButton, Menu.class, "Run");

                    if (runMenu == null) {
                        return false;
                    }

                    return true;
                }, () -> {
                    Menu runMenu = ComponentFinder.findByTypeAndText(runButton, Menu.class, "Run");
                    ComponentEventUtil.handleDropdownClick(runMenu, event, () -> webTestingTour.next());
                }, 0L);
            }
        };
        createStep(webTestingTour, stepInfo);
    }

    /**
     * Step with no UI; it advances as soon as any launcher reports that it is running.
     */
    private void addStep12WaitForLauncher(KatalonTour webTestingTour, String name, String title, String description) {
        StepInfo stepInfo = new StepInfo(name, title, description);
        stepInfo.waitToStartTimeout = 0L;
        stepInfo.mainScript = () -> {
            UITimeUtil.waitFor((timer) -> {
                return LauncherManager.getInstance().isAnyLauncherRunning();
            }, () -> {
                webTestingTour.next();
            });
        };
        createStep(webTestingTour, stepInfo);
    }

    /**
     * Starts only when no launcher is running anymore, then highlights the console part stack, and
     * the user ends the tour with Next.
     */
    private void addStep13CheckTheResult(KatalonTour webTestingTour, String name, String title, String description) {
        StepInfo stepInfo = new StepInfo(name, title, description);
        stepInfo.dialogFinder = (timer) -> ShellManager.getMainShell();
        stepInfo.targetFinder = (mainShell) -> (Composite) KatalonPartHelper.getConsolePartStack().getWidget();
        stepInfo.nextable = true;
        stepInfo.beforeStep = () -> stepInfo.overlay = mainOverlay;
        stepInfo.waitToStart = (timer) -> !LauncherManager.getInstance().isAnyLauncherRunning();
        stepInfo.waitToStartTimeout = 0L;
        stepInfo.guidingDialogPositionProvider = (shell, args) -> {
            Rectangle dialogArea = (Rectangle) args[1];
            Rectangle targetArea = (Rectangle) args[2];
            // Puts the dialog in the target's bottom-right corner with an 8 px inset: target x 0
            // and width 800 with dialog width 300 give x = 800 − 300 − 8 = 492.
            return new Point(targetArea.x + targetArea.width - dialogArea.width - 8, targetArea.y + targetArea.height - dialogArea.height - 8);
        };
        createStep(webTestingTour, stepInfo);
    }

    /**
     * Wraps the step info in a GeneralTourStep and appends it, so steps run in the order this is
     * called.
     */
    private static void createStep(KatalonTour webTestingTour, StepInfo stepInfo) {
        webTestingTour.addStep(new GeneralTourStep(webTestingTour, stepInfo));
    }

    /**
     * Builds a faint overlay, alpha 20, over the main shell that step 1 opens and that the end
     * callback closes.
     */
    private static HighlightOverlay createOverlay() {
        HighlightOverlay overlay = new HighlightOverlay(ShellManager.getMainShell());
        overlay.setAlpha(20);
        // Clicking the overlay five times in a row closes it as an escape hatch
        ComponentEventUtil.onClick(overlay, (event) -> {
            if (event.count == 5) {
                overlay.close();
                // Closing the overlay this way is tracked as a broken tour for the web-testing
                // type.
                Trackings.trackTourAction(QuickStartTourType.WEB_TESTING.name(), TourAction.BROKEN.name());
            }
        });
        return overlay;
    }
}
