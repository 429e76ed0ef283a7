/*
 * Binds start page button actions from the embedded browser to desktop-side work, and no reply is
 * sent back to the page. Most actions either run a command object or post a topic on the shared
 * event broker. The best-practice action updates the current user profile and saves it.
 */
package com.evvania.katalon.webserver.handlers;

import com.equo.chromium.swt.Browser;
import com.katalon.composer.core.webview.browserfunction.BrowserFunctionBridge;
import com.evvania.katalon.application.helper.UserProfileHelper;
import com.evvania.katalon.application.userprofile.UserProfile;
import com.evvania.katalon.composer.components.event.EventBrokerSingleton;
import com.evvania.katalon.composer.handlers.CheckForUpdatesHandler;
import com.evvania.katalon.composer.tour.LearnMoreAboutCICDPipelineHandler;

import java.util.Map;

public class KatalonActionRpcHandler {
    public static final String KATALON_ANALYTICS_SETTING_PAGE_ID = "com.evvania.katalon.composer.integration.analytics.page";

    public void registerBrowserfunctions(BrowserFunctionBridge browserFunctionBridge, Browser browser) {
        browserFunctionBridge.registerBrowserFunction("startPageView.checkForUpdate", () -> {
            checkForUpdate();
        });

        browserFunctionBridge.registerBrowserFunction("startPageView.openIntegrateWithPlatform", () -> {
            openIntegrateWithPlatform();
        });

        browserFunctionBridge.registerBrowserFunction("startPageView.openStudioAssistChat", () -> {
            openStudioAssist();
        });

        browserFunctionBridge.registerBrowserFunction("startPageView.iGotItBtnClicked", () -> {
        });

        browserFunctionBridge.registerBrowserFunction("startPageView.learnMoreAboutCICDPipeline", () -> {
            new LearnMoreAboutCICDPipelineHandler().execute();
        });

        browserFunctionBridge.registerBrowserFunction("startPageView.reviewBestPractice",
                Map.class, (request) -> {
                    reviewBestPractice(request);
                });
    }

    /**
     * Reads the link and its review flag from the page's map. The flag is unboxed, so a missing or
     * null "review" entry throws NullPointerException. The profile is saved after the review is
     * added; without the save, the change would stay only in memory.
     */
    private void reviewBestPractice(Map<String, Object> request) {
        String bestPracticeUrl = (String) request.get("url");
        boolean bestPracticeReview = (Boolean) request.get("review");

        UserProfile curUser = UserProfileHelper.getCurrentProfile();
        curUser.addBestPracticeReview(bestPracticeUrl, bestPracticeReview);
        UserProfileHelper.saveProfile(curUser);
    }

    private void checkForUpdate() {
        new CheckForUpdatesHandler().checkForUpdate(false);
    }

    /**
     * Asks whichever listener handles the settings-page topic to open the analytics integration
     * page, which is named by the page id constant.
     */
    private void openIntegrateWithPlatform() {
        EventBrokerSingleton.getInstance().getEventBroker()
                .post("PROJECT/SETTINGS_PAGE", KATALON_ANALYTICS_SETTING_PAGE_ID);
    }

    private void openStudioAssist() {
        EventBrokerSingleton.getInstance().getEventBroker().post("STUDIOASSIST/OPEN_CHAT", null);
    }
}
