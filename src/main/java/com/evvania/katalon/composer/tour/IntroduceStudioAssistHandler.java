/*
 * Shows a one-step guided tour that introduces the AI scripting assistant, but only while a
 * project is open. Running the handler queues setup on the UI thread. That setup builds the tour,
 * adds a single step aimed at the assistant's toolbar item in the main window, and starts it. When
 * the tour ends, the user profile's open count goes up by one, the tour type is recorded as
 * completed, and the profile is saved.
 */
package com.evvania.katalon.composer.tour;

import com.evvania.katalon.application.helper.UserProfileHelper;
import com.evvania.katalon.application.userprofile.UserProfile;
import com.evvania.katalon.application.utils.ApplicationContext;
import com.evvania.katalon.composer.components.impl.overlay.HighlightOverlay;
import com.evvania.katalon.composer.components.services.UISynchronizeService;
import com.evvania.katalon.composer.components.util.ComponentFinder;
import com.evvania.katalon.composer.components.util.ComponentUtil;
import com.evvania.katalon.composer.components.util.DialogUtil;
import com.evvania.katalon.composer.components.util.ShellManager;
import com.evvania.katalon.controller.ProjectController;

import java.text.MessageFormat;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;

public class IntroduceStudioAssistHandler {
    
    private HighlightOverlay mainOverlay = null;
    
    private String STUDIOASSIST_DOCUMENT_URL = "https://docs.example/docs/studioassist";
    
    /**
     * MessageFormat puts the user's first name in place of {0} when the step title is built.
     */
    private String title = "Hi {0}! Meet StudioAssist, your AI assistant for simplified scripting and improved testing efficiency.";
    
    @Execute
    public void execute() {
        setupIntroduceStudioAssist();
    }
    
    private void setupIntroduceStudioAssist() {
        // Deferred to the UI thread; with no open project, nothing is shown and the profile is
        // left unchanged.
        UISynchronizeService.asyncExec(() -> {
            if (ProjectController.getInstance().getCurrentProject() == null) {
                return;
            }
            KatalonTour introduceStudioAssistTour = new KatalonTour(QuickStartTourType.INTRODUCE_STUDIOASSIST);
            String firstName = ApplicationContext.getInstance().getUserFirstName();

            addStep1ClickOnStudioAssistIcon(introduceStudioAssistTour, "click_studioassist_icon",
                    MessageFormat.format(title, firstName), "");            

            
            // Registered before start so the handler is in place while the tour runs; the
            // completed tour is stored by its enum name.
            introduceStudioAssistTour.onEnd(() -> {
                DialogUtil.close(mainOverlay);
                UserProfile curProfile = UserProfileHelper.getCurrentProfile();
                curProfile.setNumberOfOpenTimes(curProfile.getNumberOfOpenTimes() + 1);
                curProfile.addCompletedTour(introduceStudioAssistTour.getType().name());
                UserProfileHelper.saveProfile(curProfile);
            });
            
            introduceStudioAssistTour.start();
        });
    }
    
    private void addStep1ClickOnStudioAssistIcon(KatalonTour introduceStudioAssistTour, String name, String title,
            String description) {
        StepInfo stepInfo = new StepInfo(name, title, description);
        // The main window shell is the root that the target finder searches for the tool item with
        // the assistant's label.
        stepInfo.dialogFinder = timer -> ShellManager.getMainShell();
        stepInfo.targetFinder = mainShell -> ComponentFinder.findByTypeAndText(mainShell, ToolItem.class,
                "StudioAssist");
        // The step does not block the UI and offers a next button, relabeled as a documentation
        // link, whose action is afterStep.
        stepInfo.blockingUI = false;
        stepInfo.nextable = true;
        stepInfo.nextButtonText = "Learn more here";
        stepInfo.hasActionBeforeClose = false;
        stepInfo.afterStep = () -> {
            ComponentUtil.triggerLink(STUDIOASSIST_DOCUMENT_URL);
        };
        // Checked with the tour's timer; the step counts as done once any shell titled Preferences
        // exists.
        stepInfo.waitToEnd = (timer) -> {
            Shell sh = ComponentFinder.findShell("Preferences");
            if (sh != null) {
                return true;
            }
            return false;
        };
        createStep(introduceStudioAssistTour, stepInfo);
    }
    
    private static void createStep(KatalonTour introduceStudioAssistTour, StepInfo stepInfo) {
        // Each step is wrapped in a GeneralTourStep bound to the same tour before it is appended.
        introduceStudioAssistTour.addStep(new GeneralTourStep(introduceStudioAssistTour, stepInfo));
    }
}
