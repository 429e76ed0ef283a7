/*
 * Carries out UI actions requested from web views. The "action" query names a WebViewAction, and
 * the switch checks for updates, saves a best-practice review to the user profile, posts broker
 * events that open a settings page or the StudioAssist chat, or records StudioAssist feedback and
 * then closes the feedback dialog. The event cases rely on the injected broker. The request is
 * ended whether or not an action ran.
 */
package com.evvania.katalon.webserver.handlers;

import com.evvania.katalon.application.helper.UserProfileHelper;
import com.evvania.katalon.application.userprofile.UserProfile;
import com.evvania.katalon.composer.components.services.UISynchronizeService;
import com.evvania.katalon.composer.components.util.ComponentFinder;
import com.evvania.katalon.composer.components.util.DialogUtil;
import com.evvania.katalon.composer.components.util.UITimeUtil;
import com.evvania.katalon.composer.handlers.CheckForUpdatesHandler;
import com.evvania.katalon.tracking.service.Trackings;
import com.evvania.katalon.webserver.CustomHttpHandler;
import com.evvania.katalon.webserver.CustomRequest;
import com.evvania.katalon.webserver.types.WebViewAction;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.swt.widgets.Shell;

public class KatalonActionHandler extends CustomHttpHandler {
	private static final String REPLAY_QUICK_START = "Replay Quick Start";
	public static final String KATALON_ANALYTICS_SETTING_PAGE_ID = "com.evvania.katalon.composer.integration.analytics.page";
	private static String testSuiteName = "";
	@Inject
	private IEclipseContext eclipseContext;
	@Inject
	private IEventBroker eventBroker;

	@Override
	public void customHandle(CustomRequest req) throws IOException {
		if (handlePreflightRequestAndCORS(req))
			return;

		String rawAction = req.query("action");
		// A blank or missing action skips the dispatch, but the request is still ended.
		if (StringUtils.isNotBlank(rawAction)) {
			// An unrecognised name makes valueOf throw before req.end is reached.
			WebViewAction action = WebViewAction.valueOf(rawAction);
			switch (action) {
				case CHECK_FOR_UPDATE:
					new CheckForUpdatesHandler().checkForUpdate(false);
					break;
				case REVIEW_BEST_PRACTICE:
					String bestPracticeUrl = req.query("url");

					String rawBestPracticeReview = req.query("review");
					// parseBoolean gives true only for "true" in any case, so "TRUE" gives true
					// and "yes" or a missing value gives false.
					boolean bestPracticeReview = Boolean.parseBoolean(rawBestPracticeReview);

					UserProfile curUser = UserProfileHelper.getCurrentProfile();
					curUser.addBestPracticeReview(bestPracticeUrl, bestPracticeReview);
					// The profile is saved right after the change so the review persists beyond
					// this session.
					UserProfileHelper.saveProfile(curUser);
					break;
				case INTEGRATE_WITH_PLATFORM:
					openIntegrateWithPlatform();
					break;
				case SEND_STUDIOASSIST_FEEDBACK:
					trackStudioAssistFeedback(req);
					closeFeedbackDialogAfterDelay();
					break;
				case OPEN_STUDIOASSIST_CHAT:
					openStudioAssist();
					break;
				default:
					break;
			}
		}

		req.end();
	}

	private void trackStudioAssistFeedback(CustomRequest request) {
		// The casts expect the JSON body to hold numOfStars as an integer and feedback as a
		// string; any other type throws ClassCastException.
		Map<String, Object> requestObject = request.getRequestObject();
		Trackings.trackStudioAssistFeedback(
				(Integer) requestObject.get("numOfStars"),
				(String) requestObject.get("feedback"));
	}

	private void closeFeedbackDialogAfterDelay() {
		// Runs through UISynchronizeService, and the shell is found by its title and closed 3000
		// ms later, so the user sees the dialog briefly after submitting.
		UISynchronizeService.asyncExec(() -> {
			Shell feedbackShell = ComponentFinder.findShell("Share Your Feedback");
			UITimeUtil.setTimeout(() -> DialogUtil.close(feedbackShell), 3000L);
		});
	}

	private void openIntegrateWithPlatform() {
		// The payload is the analytics settings page id, which names the page for subscribers to
		// this topic to open.
		eventBroker.post("PROJECT/SETTINGS_PAGE", KATALON_ANALYTICS_SETTING_PAGE_ID);
	}

	private void openStudioAssist() {
		eventBroker.post("STUDIOASSIST/OPEN_CHAT", null);
	}

}
