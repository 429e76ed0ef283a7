/*
 * Runs a quick-start tour that opens the test-cloud documentation link and adds no guided steps of
 * its own. On the UI thread it builds a tour of type TEST_CLOUD_TESTING, launches the link,
 * registers an end callback and then starts the tour. When the tour ends, the callback tracks the
 * END action, records the tour as completed in the saved user profile, reopens the quick-start
 * overview and refreshes the page for SET_UP_KRE.
 */
package com.evvania.katalon.composer.tour;

import com.evvania.katalon.addons.QuickStartController;
import com.evvania.katalon.application.helper.UserProfileHelper;
import com.evvania.katalon.application.userprofile.UserProfile;
import com.evvania.katalon.composer.components.services.UISynchronizeService;
import com.evvania.katalon.composer.handlers.OpenQuickStartOverviewHandler;
import com.evvania.katalon.constants.MessageConstants;
import com.evvania.katalon.tracking.service.Trackings;
import com.evvania.katalon.util.TourEventBroker;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.program.Program;

public class TestCloudTestingTourHandler {
    @Execute
    public void execute() {
        UISynchronizeService.asyncExec(() -> {
            KatalonTour tour = new KatalonTour(QuickStartTourType.TEST_CLOUD_TESTING);
            
            // Program.launch hands the link to the operating system's default program, so the
            // documentation opens outside the application.
            Program.launch(MessageConstants.TEST_CLOUD_DOCS_LINK);
            
            tour.onEnd(() -> {
                Trackings.trackTourAction(tour.getType().name(), TourAction.END.name());
                
                UserProfile curProfile = UserProfileHelper.getCurrentProfile();
                curProfile.addCompletedTour(tour.getType().name());
                UserProfileHelper.saveProfile(curProfile);
                
                QuickStartTourType tourType = QuickStartController.getCurrentTourTypeFromQuickStartPart();
                
                new OpenQuickStartOverviewHandler().execute(tourType,
                        QuickStartTourType.TEST_CLOUD_TESTING,
                        QuickStartTourType.SET_UP_KRE);
                
                TourEventBroker.refreshPageAfterCompletedTour(QuickStartTourType.SET_UP_KRE);
                
            });
            // The end callback is registered before start, so it is in place once the tour runs.
            tour.start();
        });
    }
}
