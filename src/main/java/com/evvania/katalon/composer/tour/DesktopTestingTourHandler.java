/*
 * Starts the desktop testing tour, which adds no steps here: it opens the desktop recording
 * documentation link with the system program and registers an end handler. When the tour ends, it
 * tracks the end, marks this tour and the generic testing tour as completed in the saved profile,
 * opens the overview with test planning next and refreshes the quick start page.
 */
package com.evvania.katalon.composer.tour;

import com.evvania.katalon.application.helper.UserProfileHelper;
import com.evvania.katalon.application.userprofile.UserProfile;
import com.evvania.katalon.composer.components.services.UISynchronizeService;
import com.evvania.katalon.composer.handlers.OpenQuickStartOverviewHandler;
import com.evvania.katalon.constants.MessageConstants;
import com.evvania.katalon.tracking.service.Trackings;
import com.evvania.katalon.util.TourEventBroker;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.program.Program;

public class DesktopTestingTourHandler {

    @Execute
    public void execute() {
        UISynchronizeService.asyncExec(() -> {
            KatalonTour tour = new KatalonTour(QuickStartTourType.DESKTOP_TESTING);
            Program.launch(MessageConstants.DESKTOP_RECORD_DOCS_LINK);

            tour.onEnd(() -> {
                //track the tour End state
                Trackings.trackTourAction(tour.getType().name(), TourAction.END.name());

                // save the fact that the tour has been completed
                UserProfile curProfile = UserProfileHelper.getCurrentProfile();
                curProfile.addCompletedTour(tour.getType().name());
                // Finishing the desktop tour also counts the generic testing tour as completed.
                curProfile.addCompletedTour(QuickStartTourType.GENERIC_TESTING.name());
                UserProfileHelper.saveProfile(curProfile);

                // go to next tour
                new OpenQuickStartOverviewHandler().execute(tour.getType(), QuickStartTourType.TEST_PLANNING);

                // reload the quick start page
                TourEventBroker.refreshPageAfterCompletedTour(QuickStartTourType.TEST_PLANNING);
            });

            // Started only after the end handler is registered.
            tour.start();
        });
    }
}
