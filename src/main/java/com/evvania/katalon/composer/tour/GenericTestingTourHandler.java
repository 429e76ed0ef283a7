/*
 * Starts the generic testing flow on the UI thread. The user first picks a testing type; choosing
 * BDD also requires agreeing to save all open parts and then cloning a BDD sample project. A
 * successful choice opens that type's quick start page instead of a tour. A cancelled choice
 * dialog or a failed clone falls through to starting the generic tour, which tracks an END action
 * when it ends.
 */
package com.evvania.katalon.composer.tour;

import com.evvania.katalon.activation.dialog.ChooseTestingTypeForGenericProjectDialog;
import com.evvania.katalon.activation.dialog.SaveProjectBeforeCloningBDDSampleDialog;
import com.evvania.katalon.composer.components.services.PartServiceSingleton;
import com.evvania.katalon.composer.components.services.UISynchronizeService;
import com.evvania.katalon.composer.handlers.OpenQuickStartPageHandler;
import com.evvania.katalon.composer.project.template.SampleProjectProvider;
import com.evvania.katalon.entity.project.QuickStartProjectType;
import com.evvania.katalon.logging.LogUtil;
import com.evvania.katalon.tracking.service.Trackings;
import com.evvania.katalon.util.TourEventBroker;
import com.evvania.katalon.util.TourUtil;

import org.eclipse.e4.core.di.annotations.Execute;

public class GenericTestingTourHandler {
	@Execute
	public void execute() {
		UISynchronizeService.asyncExec(() -> {
			// Created up front but started only on the fall-through path at the end.
			KatalonTour tour = new KatalonTour(QuickStartTourType.GENERIC_TESTING);

			ChooseTestingTypeForGenericProjectDialog dialog = new ChooseTestingTypeForGenericProjectDialog(null);
			if (dialog.open() == ChooseTestingTypeForGenericProjectDialog.CHOSEN) {
				QuickStartProjectType chosenTestingType = dialog.getChosenTestingType();
				boolean cloneSuccess = true;

				if (chosenTestingType == QuickStartProjectType.BDD) {
					int agreeCloneBDDSample = new SaveProjectBeforeCloningBDDSampleDialog(null).open();
					// Any result other than AGREE returns without a tour or quick start page.
					switch (agreeCloneBDDSample) {
					case SaveProjectBeforeCloningBDDSampleDialog.AGREE:
						// When saveAll does not report success, the handler returns and nothing
						// further happens.
						boolean isSaved = PartServiceSingleton.getInstance().getPartService().saveAll(true);
						if (!isSaved) {
							return;
						}
						try {
							cloneSuccess = SampleProjectProvider.getInstance().createFirstBDDSampleProject();
						} catch (Exception e) {
							LogUtil.logError(e);
							cloneSuccess = false;
						}
						break;
					default:
						return;
					}
				}

				// On success the quick start page for the chosen type replaces the generic tour,
				// and the tour below is not started. Only the BDD sample sets the BDD-sample flag.
				if (cloneSuccess) {
					if (chosenTestingType == QuickStartProjectType.BDD) {
						TourUtil.setIsUsingBDDSampleProject(true);
					}
					new OpenQuickStartPageHandler().execute(chosenTestingType);
					TourEventBroker.refreshPageAfterCompletedTour(TourUtil.getProjectTourType(chosenTestingType));
					return;
				}
				
			}
			// The END tracking callback is registered before start so it covers every way the tour
			// ends.
			tour.onEnd(() -> Trackings.trackTourAction(tour.getType().name(), TourAction.END.name()));
			tour.start();
		});
	}
}
