/*
 * Opens the mobile recording documentation with the system's default program and starts a
 * MOBILE_TESTING tour that has no steps added here. When the tour ends, the callback tracks the
 * end and marks both MOBILE_TESTING and GENERIC_TESTING as completed. It then saves the profile
 * and opens the quick-start overview moving on to TEST_PLANNING.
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

public class MobileTestingTourHandler {

	@Execute
	public void execute() {
		UISynchronizeService.asyncExec(() -> {
			KatalonTour tour = new KatalonTour(QuickStartTourType.MOBILE_TESTING);
			Program.launch(MessageConstants.MOBILE_RECORD_DOCS_LINK);
			// The end callback is registered before tour.start so it is already in place when the
			// tour ends.
			tour.onEnd(() -> {
				Trackings.trackTourAction(tour.getType().name(), TourAction.END.name());
				UserProfile curProfile = UserProfileHelper.getCurrentProfile();
				curProfile.addCompletedTour(tour.getType().name());
				// Finishing the mobile tour also counts the generic testing tour as done.
				curProfile.addCompletedTour(QuickStartTourType.GENERIC_TESTING.name());
				UserProfileHelper.saveProfile(curProfile);
				new OpenQuickStartOverviewHandler().execute(tour.getType(), QuickStartTourType.TEST_PLANNING);
				TourEventBroker.refreshPageAfterCompletedTour(QuickStartTourType.TEST_PLANNING);
			});
			tour.start();
		});
	}

}
