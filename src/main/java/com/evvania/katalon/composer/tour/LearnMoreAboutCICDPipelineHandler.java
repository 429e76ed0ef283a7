/*
 * Handles the learn-more action of the KRE setup tour. It queues the closing of the two command
 * dialogs on the UI thread. It then marks SET_UP_KRE as completed in the user profile, reopens the
 * quick-start page for the tour type currently shown, and opens the CI/CD documentation link.
 * closeDialog only queues its work with asyncExec, so navigateToDocument does not wait for the
 * dialogs to close.
 */
package com.evvania.katalon.composer.tour;

import com.evvania.katalon.addons.QuickStartController;
import com.evvania.katalon.application.helper.UserProfileHelper;
import com.evvania.katalon.application.userprofile.UserProfile;
import com.evvania.katalon.composer.components.services.UISynchronizeService;
import com.evvania.katalon.composer.components.util.ComponentFinder;
import com.evvania.katalon.composer.components.util.ComponentUtil;
import com.evvania.katalon.composer.components.util.DialogUtil;
import com.evvania.katalon.composer.handlers.OpenQuickStartPageHandler;
import com.evvania.katalon.constants.DocumentationMessageConstants;
import com.evvania.katalon.tracking.service.Trackings;
import com.evvania.katalon.util.TourEventBroker;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Shell;

public class LearnMoreAboutCICDPipelineHandler {


    @Execute
    public void execute() {
        closeDialog();
        navigateToDocument();
    }

    private void closeDialog() {
        UISynchronizeService.asyncExec(() -> {
            Shell targetShell = ComponentFinder.findShell("Open Command Prompt for KRE execution");
            if (targetShell != null && targetShell.isVisible() && targetShell.getData() instanceof Dialog) {
                // The visibility and Dialog check comes first so the shell data is only cast for a
                // showing dialog; the dialog is flagged as OK-clicked before it is closed below.
                KRESetUpInstructionDialog dialog = (KRESetUpInstructionDialog) targetShell.getData();
                dialog.setOkClicked(true);
            }

            // This close runs whether or not the check above passed, and targetShell may be null
            // if no such shell was found.
            DialogUtil.close(targetShell);
            targetShell = ComponentFinder.findShell("Generate Command for Console Mode");
            DialogUtil.close(targetShell);
        });
    }

    private void navigateToDocument() {
        Trackings.trackTourStep(QuickStartTourType.SET_UP_KRE.name(), "learn-more");
        // The tour type is read before syncExec. A null result means no quick-start page is
        // reopened, but the tour is still recorded as completed.
        QuickStartTourType quickStartTourType = QuickStartController.getCurrentTourTypeFromQuickStartPart();
        UserProfile curProfile = UserProfileHelper.getCurrentProfile();
        UISynchronizeService.syncExec(() -> {
            curProfile.addCompletedTour(QuickStartTourType.SET_UP_KRE.name());
            UserProfileHelper.saveProfile(curProfile);
            if (quickStartTourType != null) {
                new OpenQuickStartPageHandler().execute(quickStartTourType);
            }
            TourEventBroker.refreshPageAfterCompletedTour(QuickStartTourType.SET_UP_KRE);
            Trackings.trackTourAction(QuickStartTourType.SET_UP_KRE.name(), TourAction.END.name());
        });

        // Runs only after syncExec has returned, so the profile is already saved when the
        // documentation opens.
        ComponentUtil.triggerLink(DocumentationMessageConstants.LEARN_MORE_ABOUT_CI_CD_LINK);
    }



}
