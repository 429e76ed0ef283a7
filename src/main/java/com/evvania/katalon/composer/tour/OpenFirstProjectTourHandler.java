/*
 * Guides the user through creating a first project with a two-step KatalonTour built from StepInfo
 * objects wrapped in GeneralTourStep. Step 1 highlights the New Project button and ends once the
 * New Project dialog appears. Step 2 fills in a name and locks the dialog until the user clicks
 * OK. The lambdas share the instance fields: the overlay opened in step 1 is the parent overlay of
 * step 2, and projectType, captured as the dialog closes, chooses the next quick-start tour in the
 * end callback. If no Tests Explorer is visible, the dialog is opened directly and the tour starts
 * at step index 1.
 */
package com.evvania.katalon.composer.tour;

import com.evvania.katalon.application.helper.UserProfileHelper;
import com.evvania.katalon.application.preference.TourStatusPreference;
import com.evvania.katalon.application.userprofile.UserProfile;
import com.evvania.katalon.composer.components.event.EventBrokerSingleton;
import com.evvania.katalon.composer.components.impl.overlay.HighlightOverlay;
import com.evvania.katalon.composer.components.services.UISynchronizeService;
import com.evvania.katalon.composer.components.util.ComponentDataUtil;
import com.evvania.katalon.composer.components.util.ComponentEventUtil;
import com.evvania.katalon.composer.components.util.ComponentFinder;
import com.evvania.katalon.composer.components.util.DialogUtil;
import com.evvania.katalon.composer.components.util.ShellManager;
import com.evvania.katalon.composer.components.util.UITimeUtil;
import com.evvania.katalon.composer.handlers.OpenQuickStartOverviewHandler;
import com.evvania.katalon.composer.project.dialog.NewProjectDialog;
import com.evvania.katalon.composer.project.handlers.NewProjectHandler;
import com.evvania.katalon.constants.GlobalStringConstants;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.core.util.internal.NamingUtil;
import com.evvania.katalon.tracking.service.Trackings;
import com.evvania.katalon.util.TourEventBroker;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

public class OpenFirstProjectTourHandler {

    /**
     * Assigned in step 1's beforeStep and closed by the tour's end callback.
     */
    private HighlightOverlay mainOverlay;

    private Shell newProjectDialogShell;

    /**
     * Keeps the last New Project canvas found, and this value is kept between targetFinder calls.
     */
    private Canvas newProj = null;

    /**
     * Set by the dialog's dispose listener or by step 2's afterStep. A null value makes
     * convertProjectTypeToQuickStartTourType return null.
     */
    private String projectType = null;

    @Execute
    public void execute() {

        setupOpenFirstProject();
    }

    @SuppressWarnings("restriction")
    private void setupOpenFirstProject() {
        UISynchronizeService.asyncExec(() -> {
            if (ProjectController.getInstance().getCurrentProject() != null) {
                // Creating a project requires closing the open one, so any answer other than OK
                // abandons the tour before it is built.
                int acceptCloseCurrentProject = new CreateFirstProjectNotificationDialog(null).open();
                if (acceptCloseCurrentProject != CreateFirstProjectNotificationDialog.OK_BUTTON) {
                    return;
                }

                // Close the current project to create a new project
                IEventBroker eventBroker = EventBrokerSingleton.getInstance()
                        .getEventBroker();
                // IEventBroker.send delivers the event synchronously, so handlers for
                // PROJECT/CLOSE run before the tour is built.
                eventBroker.send("PROJECT/CLOSE", null);
            }

            KatalonTour tour = new KatalonTour(QuickStartTourType.CREATE_FIRST_PROJECT);
            addStep1ClickNewProjectButton(tour, "click_new_project_button",
                    "First, click here to create a new project.", "");

            addStep2CreateNewProject(tour, "create_new_project_success",
                    "Give your project a name and choose a project type. Then click [OK].", "");

            // A tour that ends normally (neither terminated nor skipped) waits for the New Project
            // dialog to go away and then opens the overview. Completion is saved when the tour is
            // skipped or not terminated, so a terminated, unskipped tour records nothing.
            tour.onEnd(() -> {
                TourStatusPreference pref = new TourStatusPreference();
                DialogUtil.close(mainOverlay);
                if (!tour.isTerminated() && !tour.isSkipped()) {
                    pref.setIsInTour(true);
                    // Waiting until the dialog is gone lets its dispose listener set projectType
                    // first. For example, "Web" then becomes WEB_TESTING, which is passed as both
                    // the first and the third argument.
                    UITimeUtil.waitFor((timer) -> {
                        Shell dialog = ComponentFinder.findShell("New Project");
                        if (dialog == null || dialog.isDisposed())
                            return true;
                        return false;
                    }, () -> {
                        Trackings.trackTourAction(tour.getType().name(), TourAction.END.name());
                        new OpenQuickStartOverviewHandler().execute(
                                convertProjectTypeToQuickStartTourType(projectType),
                                tour.getType(),
                                convertProjectTypeToQuickStartTourType(projectType));
                        pref.setIsInTour(false);
                    });
                }
                if (tour.isSkipped() || !tour.isTerminated()) {
                    UserProfile curProfile = UserProfileHelper.getCurrentProfile();
                    curProfile.addCompletedTour(tour.getType().name());
                    UserProfileHelper.saveProfile(curProfile);
                    TourEventBroker.refreshPageAfterCompletedTour(convertProjectTypeToQuickStartTourType(projectType));
                    if (tour.isSkipped()) {
                        return;
                    }
                }
            });

            if (!isExplorerPartVisible()) {
                // Open the New Project dialog directly and skip the first step
                new NewProjectHandler().execute(ShellManager.getMainShell());
                // Index 1 skips the button step, since the dialog is already open.
                tour.start(1);
            } else {
                // Start from the step that points at the New Project button
                tour.start();
            }
        });
    }

    private void addStep1ClickNewProjectButton(KatalonTour tour, String name, String title, String description) {

        StepInfo stepInfo = new StepInfo(name, title, description);

        // The same overlay serves as this step's own overlay and as its parent, and it stays in
        // mainOverlay for step 2.
        stepInfo.beforeStep = () -> {
            mainOverlay = createOverlay();
            mainOverlay.open();
            stepInfo.overlay = mainOverlay;
            stepInfo.parentOverlay = mainOverlay;
        };

        stepInfo.dialogFinder = (timer) -> {
            return ShellManager.getMainShell();
        };

        stepInfo.targetFinder = (mainShell) -> {
            // The return inside forEach only leaves the lambda for the current shell, so later
            // shells are still searched and the last shell with a match wins.
            Arrays.asList(ShellManager.getShells()).forEach(shell -> {
                List<Canvas> buttons = ComponentFinder.findAllByType(shell, Canvas.class);
                Optional<Canvas> optNewProj = buttons.stream().filter(button -> {
                    String text = ComponentDataUtil.getText(button);
                    return text.equals("New Project");
                }).findFirst();
                if (optNewProj.isPresent()) {
                    newProj = optNewProj.get();
                    return;
                }
            });
            return newProj;
        };

        stepInfo.keepOverlay = true;

        // The step ends as soon as a New Project shell exists, that is, once the user has clicked
        // the button.
        stepInfo.waitToEnd = (timer) -> {
            Shell sh = ComponentFinder.findShell("New Project");
            if (sh != null) {
                return true;
            } else {
                return false;
            }
        };

        createStep(tour, stepInfo);
    }

    private void addStep2CreateNewProject(KatalonTour tour, String name, String title, String description) {
        StepInfo stepInfo = new StepInfo(name, title, description);

        stepInfo.waitToStart = (timer) -> {
            Shell sh = ComponentFinder.findShell("New Project");
            if (sh != null) {
                return true;
            } else {
                return false;
            }
        };
        stepInfo.waitToStartTimeout = 0;

        stepInfo.beforeStep = () -> {
            stepInfo.parentOverlay = mainOverlay;
        };

        stepInfo.dialogFinder = (timer) -> {
            return ComponentFinder.findShell("New Project");
        };

        // Blocking close and Cancel leaves OK as the only way out of the dialog, and the name
        // field is filled in before the user sees it.
        stepInfo.setupDialog = dialogShell -> {
            newProjectDialogShell = dialogShell;
            // The type is read as the dialog closes, before the step ends on its disposal.
            dialogShell.addDisposeListener(event -> projectType = ((NewProjectDialog) dialogShell.getData()).getProjectType());
            DialogUtil.setCanClose(dialogShell, false);
            ((Button) ComponentFinder.findByTypeAndText(dialogShell, Button.class, "Cancel")).setEnabled(false);

            Label nameLabel = (Label) ComponentFinder.findByTypeAndText(dialogShell, Label.class, "Name");
            // The name input is taken as the second child of the Name label's parent.
            Text nameInput = (Text) nameLabel.getParent().getChildren()[1];
            nameInput.setText(getFirstProjectName());
        };

        stepInfo.targetFinder = (shell) -> {
            return ComponentFinder.findByTypeAndText(shell, Button.class, "OK");
        };

        stepInfo.keepOverlay = true;
        stepInfo.blockingUI = false;

        stepInfo.afterStep = () -> {
            Shell newProjectShell = ComponentFinder.findShell("New Project");
            // The type is read here only while the dialog is still showing; otherwise the dispose
            // listener provides it.
            if (newProjectShell != null && newProjectShell.isVisible() && newProjectShell.getData() instanceof Dialog) {
                projectType = ((NewProjectDialog) newProjectShell.getData()).getProjectType();
            }
            // Close and Cancel are restored only while the dialog still exists, because the shell
            // may already be disposed after OK.
            if (!newProjectDialogShell.isDisposed()) {
                DialogUtil.setCanClose(newProjectDialogShell, true);
                ((Button) ComponentFinder.findByTypeAndText(newProjectDialogShell, Button.class, "Cancel")).setEnabled(true);
            }
        };

        // Ends the step once the New Project shell is gone or disposed.
        stepInfo.waitToEnd = (timer) -> {
            Shell sh = ComponentFinder.findShell("New Project");
            if (sh != null && !sh.isDisposed()) {
                return false;
            } else {
                return true;
            }
        };

        createStep(tour, stepInfo);
    }

    private static void createStep(KatalonTour tour, StepInfo stepInfo) {
        tour.addStep(new GeneralTourStep(tour, stepInfo));
    }

    private static HighlightOverlay createOverlay() {
        HighlightOverlay overlay = new HighlightOverlay(ShellManager.getMainShell());
        overlay.setAlpha(20);

        ComponentEventUtil.onClick(overlay, event -> {
            // In SWT, event.count is the number of clicks in a rapid series, so only the fifth
            // click in such a series closes the overlay and tracks the tour as BROKEN.
            if (event.count == 5) {
                overlay.close();
                Trackings.trackTourAction(QuickStartTourType.CREATE_FIRST_PROJECT.name(),
                        TourAction.BROKEN.name());
            }
        });

        return overlay;
    }

    private boolean isExplorerPartVisible() {
        // True when any open shell contains a widget with the text "Tests Explorer".
        List<Shell> haveExplorerList = Arrays.asList(ShellManager.getShells()).stream()
                .filter((shell) -> {
                    Widget explorer = ComponentFinder.findByText(shell, "Tests Explorer");
                    if (explorer != null) {
                        return true;
                    } else {
                        return false;
                    }
                }).collect(Collectors.toList());
        return !haveExplorerList.isEmpty();
    }

    private QuickStartTourType convertProjectTypeToQuickStartTourType(String projectType) {
        if (projectType == null) {
            return null;
        }

        // Maps the dialog's project type label to the next tour, for example "Generic" to
        // BDD_TESTING. An unknown label, like null, gives null.
        switch (projectType) {
        case "Web":
            return QuickStartTourType.WEB_TESTING;
        case "API/Web Service":
            return QuickStartTourType.API_TESTING;
        case "Mobile":
            return QuickStartTourType.MOBILE_TESTING;
        case "Desktop":
            return QuickStartTourType.DESKTOP_TESTING;
        case "Generic":
            return QuickStartTourType.BDD_TESTING;
        }

        return null;
    }

    private String getFirstProjectName() {
        String projectName = "My First Project";
        File firstProjectFolder = new File(GlobalStringConstants.DEFAULT_PROJECT_LOCATION);
        // The default location folder is created first so NamingUtil can choose a name based on
        // its contents.
        firstProjectFolder.mkdirs();
        return NamingUtil.getUniqueFileName(projectName, firstProjectFolder.getAbsolutePath());
    }
}
