/*
 * Runs the guided quick-start tour for setting up the runtime engine. execute schedules a download
 * dialog on the UI thread, and its return code decides whether a seven-step KatalonTour is built,
 * the engine is downloaded first, or a cancellation survey is shown. Each step is a StepInfo whose
 * finders locate a shell by its title and a widget by its text. The steps share the overlays,
 * shells and dialog objects stored in this class's fields, so they must run in the order they are
 * added. The tour's end listener closes the overlays, resets the dialogs' in-tour flags through
 * reflection, and records the tour in the user profile.
 */
package com.evvania.katalon.composer.tour;

import com.evvania.katalon.addons.QuickStartController;
import com.evvania.katalon.application.helper.UserProfileHelper;
import com.evvania.katalon.application.userprofile.UserProfile;
import com.evvania.katalon.application.utils.ApplicationContext;
import com.evvania.katalon.composer.components.impl.overlay.HighlightOverlay;
import com.evvania.katalon.composer.components.log.LoggerSingleton;
import com.evvania.katalon.composer.components.services.UISynchronizeService;
import com.evvania.katalon.composer.components.util.ComponentEventUtil;
import com.evvania.katalon.composer.components.util.ComponentFinder;
import com.evvania.katalon.composer.components.util.ComponentUtil;
import com.evvania.katalon.composer.components.util.DialogUtil;
import com.evvania.katalon.composer.components.util.ShellManager;
import com.evvania.katalon.composer.components.util.UITimeUtil;
import com.evvania.katalon.composer.handlers.OpenQuickStartOverviewHandler;
import com.evvania.katalon.composer.quickstart.DownloadKREDialog;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.controller.TestSuiteController;
import com.evvania.katalon.entity.testsuite.TestSuiteEntity;
import com.evvania.katalon.tracking.service.Trackings;
import com.evvania.katalon.util.KREUtil;
import com.evvania.katalon.util.TourEventBroker;
import com.evvania.katalon.webserver.WebViewController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class KatalonRuntimeEngineTourHandler {
    /**
     * Created in step 1 over the main shell and used as the parent overlay of steps 1, 2, 4 and 5.
     */
    private HighlightOverlay mainOverlay;

    /**
     * The overlay step 2 ends with. Steps 4 and 5 reuse it as their own overlay, and steps 3 and 6
     * use it as their parent.
     */
    private HighlightOverlay commandBuilderOverlay;

    /**
     * Set by the afterStep of steps 5 and 6 so that the end listener can close it.
     */
    private HighlightOverlay generatedCommandOverlay;

    /**
     * Found by step 2's target finder and read by that step's position provider.
     */
    private Button browse;
    
    private Text testSuiteTextBox;
    
    /**
     * The "Generate Command for Console Mode" shell. It parents the instruction dialog opened in
     * step 6, and the end listener makes it closable again.
     */
    private Shell commandBuilderShell;
    
    /**
     * Stored by step 3's setupDialog so that its afterStep can restore the Close state and the
     * Cancel button.
     */
    private Shell testSuiteBrowser;
    
    /**
     * Optional name given to the constructor. Step 2 replaces it with the suite's display id, or
     * with the first suite of the project, or leaves it blank.
     */
    private String testSuiteName;

    /**
     * The JFace Dialog attached as data to the command builder shell. Its setInTour method is
     * called reflectively with true in step 2 and with false when the tour ends.
     */
    private Object generateCommandBuilderDialog;

    /**
     * The Dialog attached to the "Generated Command" shell. It is captured in step 6 so that its
     * private isInTour field can be reset.
     */
    private Object generatedCommandDialog;

    public KatalonRuntimeEngineTourHandler() {}

    /**
     * The name is resolved in step 2. If no suite of the current project matches it, the first
     * suite is used instead.
     */
    public KatalonRuntimeEngineTourHandler(String testSuiteName) {        
        this.testSuiteName = testSuiteName;
    }

    @Execute
    public void execute() {
        openDownloadKREDialog();
    }

    /**
     * Opens the dialog through asyncExec, so it runs later on the UI thread. HAS_KRE starts the
     * tour, DOWNLOAD_KRE downloads first and then starts the tour, and any other code shows the
     * cancellation survey.
     */
    private void openDownloadKREDialog() {
        UISynchronizeService.asyncExec(() -> {
            int returnedCode = new DownloadKREDialog(ShellManager.getLastActiveAliveShell()).open();
            switch (returnedCode) {
                case DownloadKREDialog.HAS_KRE:
                    Trackings.trackTourStep(QuickStartTourType.SET_UP_KRE.name(), "i-had-kre");
                    setupKREtour();
                    break;
                case DownloadKREDialog.DOWNLOAD_KRE:
                    Trackings.trackTourStep(QuickStartTourType.SET_UP_KRE.name(), "download-kre");
                    KREUtil.downloadKRE();
                    setupKREtour();
                    break;
                default:
                Trackings.trackTourStep(QuickStartTourType.SET_UP_KRE.name(), "close-download-kre");
                TourCancellationSurvey cancelDialog = new TourCancellationSurvey(
                        ShellManager.getLastActiveAliveShell());
                int cancelDialogReturnedCode = cancelDialog.open();
                // Survey code 0 means continue. Reopening goes through a new asyncExec, so
                // repeated cancellations do not deepen the call stack.
                if (cancelDialogReturnedCode == 0) {
                    Trackings.trackTourAction(QuickStartTourType.SET_UP_KRE.name(), TourAction.CONTINUE.name());
                    openDownloadKREDialog();
                }
                // Survey code 1 skips the tour. It is saved as completed with no tour object,
                // because none has been built yet.
                if (cancelDialogReturnedCode == 1) {
                    saveUserProfileTourInformation(null);
                    Trackings.trackTourAction(QuickStartTourType.SET_UP_KRE.name(), TourAction.SKIP.name());
                }
                // The code tracked as REMIND only records the choice and saves nothing, so the
                // tour can be offered again.
                if (cancelDialogReturnedCode == 16) {
                    Trackings.trackTourAction(QuickStartTourType.SET_UP_KRE.name(), TourAction.REMIND.name());
                }
                break;
            }
        });
    }

    /**
     * Builds the tour on the UI thread. The step order matters, because later steps read the
     * overlays and shells that earlier steps store in fields.
     */
    private void setupKREtour() {
        UISynchronizeService.asyncExec(() -> {
            KatalonTour tour = new KatalonTour(QuickStartTourType.SET_UP_KRE);

            String firstName = ApplicationContext.getInstance().getUserFirstName();
            // A blank name yields "", so the title reads "Hi! Let's …". A name such as X yields "
            // X", so the title reads "Hi X! Let's …".
            firstName = StringUtils.isNotBlank(firstName) ? MessageFormat.format(" {0}", firstName) : "";

            addStep1ClickBuildCmdButton(tour, "build-cmd-button",
                    "Hi" + firstName + "! Let's generate a command by clicking on this button!", "");

            addStep2BrowseTestSuite(tour, "browse", "Select your Test Suite here!", "");

            addStep3ChooseTestSuite(tour, "choose-test-suite", "Click [OK] to continue", "");

            addStep4CheckUpdateWebdriver(tour, "check-update-webdriver",
                    "This setting enables automatic WebDriver updates.", "");

            addStep5GenerateCommand(tour, "generate-command", "Click here to get the generated command!", "");

            addStep6CopyToClipboard(tour, "copy-to-clipboard",
                    "Great! Click on this button to copy the generated command!", "");

            addStep7CongratDialog(tour, "kre-instruction-dialog", "", "");

            // when current tour ends, close the overlays then open the quick start overview
            tour.onEnd(() -> {
                DialogUtil.close(mainOverlay);
                DialogUtil.close(commandBuilderOverlay);
                DialogUtil.close(generatedCommandOverlay);
                DialogUtil.setCanClose(commandBuilderShell, true);

                returnCloseStateForGenerateCommandBuilderDialog();
                returnCloseStateForGeneratedCommandDialog();

                // A natural end has both flags false. It is saved and opens the overview. A skip,
                // from finish(), is saved and tracked but opens nothing. A stop, from stop(),
                // saves nothing.
                if (tour.isSkipped() || !tour.isTerminated()) {
                    saveUserProfileTourInformation(tour);

                    // a skipped tour is only tracked, the overview is not opened
                    if (tour.isSkipped()) {
                        Trackings.trackTourAction(QuickStartTourType.SET_UP_KRE.name(), TourAction.END.name());
                        return;
                    }

                    // Passes the quick start part's current tour type together with SET_UP_KRE to
                    // the overview handler.
                    QuickStartTourType tourType = QuickStartController.getCurrentTourTypeFromQuickStartPart();
                    new OpenQuickStartOverviewHandler().execute(tourType, QuickStartTourType.SET_UP_KRE, null);
                }

                // close the overlays when the tour was terminated
                if(tour.isTerminated()) {
                    DialogUtil.close(mainOverlay);
                    DialogUtil.close(commandBuilderOverlay);
                    DialogUtil.close(generatedCommandOverlay);
                }
            });
            // The handler returns before any step has ended; each later step starts from the
            // previous step's end callback.
            tour.start();
        });
    }

    /**
     * Click on "Build CMD" button at Main Screen.
     */
    private void addStep1ClickBuildCmdButton(KatalonTour kreTour, String name, String title, String description) {
        StepInfo stepInfo = new StepInfo(name, title, description);
        // open a highlight overlay over the main shell and use it for this step
        stepInfo.beforeStep = () -> {
            // The overlay is created when the step begins, not when the tour is built, so each run
            // of step 1 gets a fresh overlay over the main shell. It serves as both this step's
            // overlay and its parent.
            mainOverlay = createOverlay();
            mainOverlay.open();
            stepInfo.overlay = mainOverlay;
            stepInfo.parentOverlay = mainOverlay;
        };
        // Always answers the main shell. The timer argument is not used here.
        stepInfo.dialogFinder = timer -> {
            return ShellManager.getMainShell();
        };
        stepInfo.targetFinder = mainShell -> {
            return ComponentFinder.findByText(mainShell, "Build CMD");
        };
        stepInfo.keepOverlay = true;
        stepInfo.triggerWhenClickTarget = true;
        createStep(kreTour, stepInfo);
    }

    /**
     * Ask user to choose a Test Suite.
     *
     * Click on "Browse" button at Generate Command for Console Mode dialog.
     */
    private void addStep2BrowseTestSuite(KatalonTour kreTour, String name, String title, String description) {
        StepInfo stepInfo = new StepInfo(name, title, description);
        stepInfo.beforeStep = () -> {
            // mainOverlay exists by this point only because step 1 created it in its beforeStep.
            stepInfo.parentOverlay = mainOverlay;
        };
        stepInfo.dialogFinder = timer -> {
            Shell parentShell = ComponentFinder.findShell("Generate Command for Console Mode");
            return parentShell;
        };
        stepInfo.setupDialog = dialog -> {
            // The command builder cannot be closed while the tour is on. The end listener restores
            // this for commandBuilderShell.
            DialogUtil.setCanClose(dialog, false);
            // Select the Update WebDriver automatically check-box
            Button updateWebdriver = ComponentFinder.findByTypeAndText(dialog, Button.class,
                    "Update WebDriver automatically");
            // The check-box may be absent, in which case nothing is selected.
            if (updateWebdriver != null) {
                updateWebdriver.setSelection(true);
            }
            
            // Use the given Test Suite, or the first one of the project, and fill it into the dialog
            try {
                List<TestSuiteEntity> tsList = TestSuiteController.getInstance()
                        .getAllTestSuites(ProjectController.getInstance().getCurrentProject());
                // Worked cases: a name that exists becomes that suite's display id. A name that
                // does not exist becomes "", and so does the first suite's id when suites exist.
                // With no suites and no name the name stays blank and the step is not made
                // nextable.
                if (StringUtils.isNotBlank(testSuiteName)) {
                    TestSuiteEntity tsEntity = TestSuiteController.getInstance()
                            .getTestSuiteByName(testSuiteName, ProjectController.getInstance().getCurrentProject());
                    testSuiteName = (tsEntity != null) ? tsEntity.getIdForDisplay() : "";
                }
                if (!tsList.isEmpty() && StringUtils.isBlank(testSuiteName)) {
                    testSuiteName = tsList.get(0).getIdForDisplay();
                }
                if (StringUtils.isNotBlank(testSuiteName)) {
                    stepInfo.nextable = true;
                }
                
                // getDeclaredMethod only finds methods declared on the exact runtime class, so
                // changeTSName and setInTour must be declared there. generateCommandBuilderDialog
                // is recorded before the calls so that the end listener can undo setInTour.
                if (dialog.isVisible() && dialog.getData() instanceof Dialog) {
                	generateCommandBuilderDialog = dialog.getData();
                    Class<?> clazz = dialog.getData().getClass();
                    Method changeTSName = clazz.getDeclaredMethod("changeTSName", String.class);
                    changeTSName.invoke(dialog.getData(), testSuiteName);
                    
                    clazz.getDeclaredMethods();
                    Method setInTour = clazz.getDeclaredMethod("setInTour", boolean.class);
                    setInTour.invoke(generateCommandBuilderDialog, true);
                }
            } catch (Exception e) {
                LoggerSingleton.logError(e);
            }
        };
        stepInfo.targetFinder = shell -> {
            // Saves the shell and widgets that the position provider and later steps need.
            commandBuilderShell = shell;
            
            // Takes the first Text that findAllByType returns as the test suite box; this needs at
            // least one Text in the shell.
            testSuiteTextBox = ComponentFinder.findAllByType(shell, Text.class).get(0);
            
            browse = ComponentFinder.findByTypeAndText(shell, Button.class, "Browse...");
            // The whole composite is highlighted, while the Browse button is registered as a
            // second target for triggerWhenClickSecondTarget.
            stepInfo.secondTarget = browse;
            
            List<Composite> components = ComponentFinder.findAllByType(shell, Composite.class);

            // Keeps only composites with exactly three children that contain a "Browse..." button.
            // If several match, the last one in the list is highlighted; if none match, the target
            // is null.
            components = components.stream().filter(component -> {
                if (component.getChildren().length == 3) {
                    if (ComponentFinder.findByTypeAndText(component, Button.class, "Browse...") != null) {
                        return true;
                    }
                }

                return false;
            }).collect(Collectors.toList());

            if (components.size() > 0) {
                return components.get(components.size() - 1);
            }
            return null;
        };
        stepInfo.guidingDialogPositionProvider = (shell, arg) -> {
            Rectangle browseRec = ComponentUtil.getScreenArea(browse, commandBuilderShell);
            Rectangle recT = ComponentUtil.getScreenArea(testSuiteTextBox, commandBuilderShell);
            
            // arg[0] is the area the guide would otherwise use. The guide is shifted right by the
            // width of the text box minus the width of the Browse button, which keeps it near the
            // button.
            Rectangle bestArea = (Rectangle) arg[0];
            
            // Example: bestArea.x = 100, text width 300 and button width 80 give x = 320, with y
            // unchanged.
            int x = bestArea.x + recT.width - browseRec.width;
            return new Point(x, bestArea.y);
        };
        stepInfo.keepOverlay = true;
        stepInfo.triggerWhenClickSecondTarget = true;
        stepInfo.blockingUI = true;
        stepInfo.afterStep = () -> {
            // Captures the overlay this step ended with. Steps 3 to 6 read it as
            // commandBuilderOverlay.
            commandBuilderOverlay = stepInfo.overlay;
        };
        createStep(kreTour, stepInfo);
    }

    /**
     * User chooses a Test Suite and clicks OK to continue.
     *
     * Click on "OK" button at Test Suite Browser dialog.
     */
    private void addStep3ChooseTestSuite(KatalonTour kreTour, String name, String title, String description) {
        StepInfo stepInfo = new StepInfo(name, title, description);
        stepInfo.beforeStep = () -> {
            stepInfo.parentOverlay = commandBuilderOverlay;
        };
        // Receives the timer that drives the lookup. If the browser was closed, the tour is
        // advanced and the timer cancelled, so the search is not repeated.
        stepInfo.dialogFinder = timer -> {
            Shell browser = ComponentFinder.findShell("Test Suite Browser");

            // If user closes test suite browser then continue the tour at next step
            if (browser == null) {
                kreTour.next();
                UITimeUtil.cancel(timer);
            }

            return browser;
        };
        stepInfo.setupDialog = dialog -> {
            // Stored because afterStep needs the same shell to undo the lock.
            testSuiteBrowser = dialog;
            // Do not let user close Test Suite Browser
            DialogUtil.setCanClose(dialog, false);
            Button cancelBrowser = ComponentFinder.findByTypeAndText(dialog, Button.class, "Cancel");
            // With Cancel disabled and closing blocked, OK is the only way out of the browser
            // during this step.
            cancelBrowser.setEnabled(false);
        };

        stepInfo.targetFinder = parentShell -> {
            return ComponentFinder.findByText(parentShell, "OK");
        };
        stepInfo.keepOverlay = true;
        stepInfo.triggerWhenClickTarget = true;
        stepInfo.blockingUI = false;
        stepInfo.afterStep = () -> {   
            // Set can close for test suite browser and set can interact with Cancel button       
            DialogUtil.setCanClose(testSuiteBrowser, true);
            Button cancelBrowser = ComponentFinder.findByTypeAndText(testSuiteBrowser, Button.class, "Cancel");
            cancelBrowser.setEnabled(true);
        };
        createStep(kreTour, stepInfo);
    }

    /**
     * Point out the Update WebDriver automatically check-box of the Generate Command for Console Mode dialog.
     */
    private void addStep4CheckUpdateWebdriver(KatalonTour kreTour, String name, String title, String description) {
        StepInfo stepInfo = new StepInfo(name, title, description);
        // Instead of opening a new overlay, the step reuses step 2's overlay, with the main
        // overlay as its parent.
        stepInfo.beforeStep = () -> {
            stepInfo.overlay = commandBuilderOverlay;
            stepInfo.parentOverlay = mainOverlay;
        };
        stepInfo.dialogFinder = timer -> {
            Shell parentShell = ComponentFinder.findShell("Generate Command for Console Mode");

            return parentShell;
        };
        stepInfo.targetFinder = parentShell -> {
            return ComponentFinder.findByText(parentShell, "Update WebDriver automatically");
        };
        stepInfo.keepOverlay = true;
        // Unlike the steps around it, this step sets no click trigger and is marked nextable
        // instead.
        stepInfo.nextable = true;

        createStep(kreTour, stepInfo);
    }

    /**
     * Click on "Generate Command" button at Generate Command for Console Mode dialog.
     */
    private void addStep5GenerateCommand(KatalonTour kreTour, String name, String title, String description) {
        StepInfo stepInfo = new StepInfo(name, title, description);
        stepInfo.beforeStep = () -> {
            stepInfo.overlay = commandBuilderOverlay;
            stepInfo.parentOverlay = mainOverlay;
        };
        stepInfo.dialogFinder = timer -> {
            Shell parentShell = ComponentFinder.findShell("Generate Command for Console Mode");

            return parentShell;
        };
        stepInfo.targetFinder = parentShell -> {
            Button btnGenerateCommand = ComponentFinder.findByTypeAndText(parentShell, Button.class,
                    "Generate Command");
            return btnGenerateCommand;
        };
        stepInfo.keepOverlay = true;
        stepInfo.triggerWhenClickTarget = true;
        stepInfo.afterStep = () -> {
            // Recorded so that the end listener can close this overlay even if the tour stops at
            // step 6.
            generatedCommandOverlay = stepInfo.overlay;
        };

        createStep(kreTour, stepInfo);
    }

    /**
     * User can view the generated command and copy it.
     *
     * Click on "Copy to Clipboard" button at Generated Command dialog.
     */
    private void addStep6CopyToClipboard(KatalonTour kreTour, String name, String title, String description) {
        StepInfo stepInfo = new StepInfo(name, title, description);
        stepInfo.beforeStep = () -> {
            stepInfo.parentOverlay = commandBuilderOverlay;
        };
        stepInfo.dialogFinder = timer -> {
            Shell generatedCommand = ComponentFinder.findShell("Generated Command");

            return generatedCommand;
        };
        stepInfo.setupDialog = dialog -> {
            // Only a visible shell with a Dialog as data is captured, and
            // closeGeneratedCommandDialog acts only when one was captured.
            if (dialog.isVisible() && dialog.getData() instanceof Dialog) {
            	generatedCommandDialog = dialog.getData();
            }
            
            // Disabled button Close until copied to clipboard
            Button closeButton = ComponentFinder.findByTypeAndText(dialog, Button.class, "&Close");
            // Close stays disabled until this step's afterStep runs.
            closeButton.setEnabled(false);
            
            Button copyToClipboardButton = ComponentFinder.findByTypeAndText(dialog, Button.class,
                    "Copy to Clipboard");
            // Copying opens the instruction page in a new shell parented to the command builder.
            // The os parameter comes from buildOSString, and an unrecognised OS falls back to
            // "win32". The generated command dialog is closed before the instruction dialog opens.
            ComponentEventUtil.onClick(copyToClipboardButton, event -> {
                Shell newShellDialog = new Shell(commandBuilderShell);
                String url = WebViewController.getInstance().getPage(MessageFormat.format(
                        "KREExecutionInstruction.html?os={0}", buildOSString().orElse("win32")));
                KRESetUpInstructionDialog kreDialog = new KRESetUpInstructionDialog(newShellDialog, url);
                // The instruction dialog receives this tour.
                kreDialog.setCurrentTour(kreTour);

                closeGeneratedCommandDialog(dialog);
                kreDialog.open();
            });
        };

        stepInfo.targetFinder = shell -> {
            Button copyToClipboard = ComponentFinder.findByTypeAndText(shell, Button.class, "Copy to Clipboard");
            return copyToClipboard;
        };
        stepInfo.keepOverlay = true;
        stepInfo.triggerWhenClickTarget = true;
        stepInfo.afterStep = () -> {
            generatedCommandOverlay = stepInfo.overlay;
            
            // Enable "Close" button for Generated Command dialog
            Shell generatedCommand = ComponentFinder.findShell("Generated Command");
            if (generatedCommand != null) {
	            Button closeButton = ComponentFinder.findByTypeAndText(generatedCommand, Button.class, "&Close");
	            closeButton.setEnabled(true);
            }
        };

        createStep(kreTour, stepInfo);
    }

    /**
     * Wait until the KRE execution instruction dialog is closed.
     */
    private void addStep7CongratDialog(KatalonTour kreTour, String name, String title, String description) {
        StepInfo stepInfo = new StepInfo(name, title, description);
        // The dialog finder and the target finder both return the same shell, so the step points
        // at the whole instruction dialog.
        stepInfo.dialogFinder = timer -> {
            Shell targetShell = ComponentFinder.findShell("Open Command Prompt for KRE execution");
            return targetShell;
        };
        stepInfo.targetFinder = shell -> {
            Shell targetShell = ComponentFinder.findShell("Open Command Prompt for KRE execution");
            return targetShell;
        };
        // No overlay is kept, the UI is not blocked, the focus region is ignored and no tooltip is
        // shown.
        stepInfo.keepOverlay = false;
        stepInfo.blockingUI = false;
        stepInfo.ignoreFocusRegion = true;
        stepInfo.noToolTip = true;
        // Returns true once the instruction shell can no longer be found. This ends the last step,
        // and with it the tour.
        stepInfo.waitToEnd = timer -> {
            Shell targetShell = ComponentFinder.findShell("Open Command Prompt for KRE execution");
            
            if (targetShell == null) {
                return true;
            }
            return false;
        };

        createStep(kreTour, stepInfo);
    }

    private static void createStep(KatalonTour tour, StepInfo stepInfo) {
        tour.addStep(new GeneralTourStep(tour, stepInfo));
    }

    /**
     * Builds a low-alpha overlay over the main shell. A click whose count reaches 5 closes only
     * the overlay and tracks BROKEN; it does not stop the tour.
     */
    private static HighlightOverlay createOverlay() {
        HighlightOverlay overlay = new HighlightOverlay(ShellManager.getMainShell());
        overlay.setAlpha(20);
        ComponentEventUtil.onClick(overlay, event -> {
            if (event.count == 5) {
                overlay.close();

                Trackings.trackTourAction(QuickStartTourType.SET_UP_KRE.name(), TourAction.BROKEN.name());
            }
        });
        return overlay;
    }

    /**
     * Maps the current OS to the value of the page's os parameter. On any other OS it returns
     * empty, and the caller then uses "win32".
     */
    private Optional<String> buildOSString() {
        if (SystemUtils.IS_OS_WINDOWS) {
            return Optional.of("win32");
        } else if (SystemUtils.IS_OS_MAC) {
            return Optional.of("macosx");
        } else if (SystemUtils.IS_OS_LINUX) {
            return Optional.of("linux");
        }
        return Optional.empty();
    }

    /**
     * Undoes the setInTour(true) call made in step 2. Nothing is done if the dialog was never
     * captured, and reflection errors are only logged.
     */
    private void returnCloseStateForGenerateCommandBuilderDialog() {
        try {
            if (generateCommandBuilderDialog != null) {
	            Class<?> clazz = generateCommandBuilderDialog.getClass();
	            Method setInTour = clazz.getDeclaredMethod("setInTour", boolean.class);
	            setInTour.invoke(generateCommandBuilderDialog, false);
            }
        } catch (Exception e) {
            LoggerSingleton.logError(e);
        }
    }

    /**
     * Writes the private isInTour field directly, through setAccessible. The field must be
     * declared on the runtime class itself.
     */
    private void returnCloseStateForGeneratedCommandDialog() {
        try {
            if (generatedCommandDialog != null) {
	            Class<?> subClazz = generatedCommandDialog.getClass();
	            Field isInTourField = subClazz.getDeclaredField("isInTour");
	            isInTourField.setAccessible(true);
	            isInTourField.set(generatedCommandDialog, false);
            }
        } catch (Exception e) {
            LoggerSingleton.logError(e);
        }
    }

    /**
     * Resets the in-tour flag before closing the shell. The shell is closed only if its dialog
     * object was captured in step 6's setup.
     */
    private void closeGeneratedCommandDialog(Shell dialog) {
        try {
            if (generatedCommandDialog != null) {
            	returnCloseStateForGeneratedCommandDialog();
                DialogUtil.close(dialog);
            }
        } catch (Exception e) {
            LoggerSingleton.logError(e);
        }
    }

    /**
     * A null tour is replaced by a fresh SET_UP_KRE tour only so that its type name can be
     * recorded. The name is added to the current profile's completed tours, the profile is saved,
     * and the SET_UP_KRE page is refreshed.
     */
    private void saveUserProfileTourInformation(KatalonTour tour) {
        if (tour == null) {
            tour = new KatalonTour(QuickStartTourType.SET_UP_KRE);
        }
        UserProfile curProfile = UserProfileHelper.getCurrentProfile();
        curProfile.addCompletedTour(tour.getType().name());
        UserProfileHelper.saveProfile(curProfile);
        TourEventBroker.refreshPageAfterCompletedTour(QuickStartTourType.SET_UP_KRE);
    }
}
