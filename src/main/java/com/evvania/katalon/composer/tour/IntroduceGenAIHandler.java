/*
 * Shows a one-step tour in web service projects that points at the toolbar item for importing from
 * OpenAPI/Swagger, greeting the user by first name. The step blocks the UI, shows a Next button
 * labelled "Learn more" that opens a documentation link, and lets a click on the overlay close it.
 * The step advances once the import dialog's shell can be found. When the tour ends, the user
 * profile records another open and the completed tour, and is then saved.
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
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.entity.project.ProjectType;

import java.text.MessageFormat;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;

public class IntroduceGenAIHandler {

	private HighlightOverlay mainOverlay = null;

	private String GENAI_DOCUMENT_URL = "https://docs.vendor.example/studio/create-test-cases/generate-api-tests-with-ai-beta";

	private String title = "Hi {0}! SAVE TIME by generating your test cases via our AI-API test generator.";

	@Execute
	public void execute() {
		setupIntroduceGenAI();
	}

	private void setupIntroduceGenAI() {
		// The project is read before the async block; the type check later runs on the UI thread
		// against this captured value.
		ProjectEntity currentProject = ProjectController.getInstance().getCurrentProject();

		UISynchronizeService.asyncExec(() -> {

			// Projects of any other type, or no open project, get no tour.
			if (currentProject != null && currentProject.getType() == ProjectType.WEBSERVICE) {

				KatalonTour tour = new KatalonTour(QuickStartTourType.INTRODUCE_GENAI);

				String firstName = ApplicationContext.getInstance().getUserFirstName();
				// MessageFormat replaces {0} in the title with the first name; the description is
				// left empty.
				addStep1ClickOnGenAIIcon(tour, "click_genai_icon", MessageFormat.format(title, firstName), "");

				tour.onEnd(() -> {
					DialogUtil.close(mainOverlay);

					// Runs on every end of the tour, so each run adds one to the open count and
					// records the tour as completed.
					UserProfile curProfile = UserProfileHelper.getCurrentProfile();
					curProfile.setNumberOfOpenTimes(curProfile.getNumberOfOpenTimes() + 1);
					curProfile.addCompletedTour(tour.getType().name());
					UserProfileHelper.saveProfile(curProfile);
				});

				tour.start();
			}
		});
	}

	private void addStep1ClickOnGenAIIcon(KatalonTour tour, String name, String title,
			String description) {

		StepInfo stepInfo = new StepInfo(name, title, description);
		// The finder ignores the timer and returns the main shell, so the default start wait ends
		// as soon as that shell exists.
		stepInfo.dialogFinder = timer -> ShellManager.getMainShell();

		// The highlighted target is the ToolItem whose text matches exactly; until one exists, the
		// step's target wait keeps polling.
		stepInfo.targetFinder = mainShell -> ComponentFinder.findByTypeAndText(mainShell, ToolItem.class, "Import from OpenAPI/Swagger");

		stepInfo.blockingUI = true;

		stepInfo.nextable = true;
		stepInfo.nextButtonText = "Learn more";
		stepInfo.hasActionBeforeClose = false;

		// Together with the platform check, this also sets the overlay alpha in GeneralTourStep to
		// 1 instead of 40.
		stepInfo.clickOverlayToClose = true;

		stepInfo.onNextListener = (e) -> {
			ComponentUtil.triggerLink(GENAI_DOCUMENT_URL);
		};

		// Polled by the step until a shell with this title exists, at which point the step calls
		// next.
		stepInfo.waitToEnd = (timer) -> {
			Shell sh = ComponentFinder.findShell("Import REST request from OpenAPI/Swagger");
			if (sh != null) {
				return true;
			}
			return false;
		};

		createStep(tour, stepInfo);
	}

	private static void createStep(KatalonTour introduceGenAITour, StepInfo stepInfo) {
		introduceGenAITour.addStep(new GeneralTourStep(introduceGenAITour, stepInfo));
	}
}
