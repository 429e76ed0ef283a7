/*
 * Takes star-rated Studio Assist feedback from the embedded browser, sends it to tracking and then
 * closes the feedback dialog after a delay.
 */
package com.evvania.katalon.webserver.handlers;

import com.equo.chromium.swt.Browser;
import com.katalon.composer.core.webview.browserfunction.BrowserFunctionBridge;
import com.evvania.katalon.composer.components.services.UISynchronizeService;
import com.evvania.katalon.composer.components.util.ComponentFinder;
import com.evvania.katalon.composer.components.util.DialogUtil;
import com.evvania.katalon.composer.components.util.UITimeUtil;
import com.evvania.katalon.tracking.service.Trackings;

import java.util.Map;

import org.eclipse.swt.widgets.Shell;

public class StudioAssistFeedbackRpcHander {
    public void registerBrowserfunctions(BrowserFunctionBridge browserFunctionBridge, Browser browser) {
        browserFunctionBridge.registerBrowserFunction("startPageView.trackStudioAssistFeedback", Map.class,
                (request) -> {
                    trackStudioAssistFeedback(request);
                });
    }

    private void trackStudioAssistFeedback(Map<String, Object> request) {
        // Both values are cast directly, so a star count that is not an Integer or feedback that
        // is not a String throws ClassCastException before tracking.
        Trackings.trackStudioAssistFeedback((Integer) request.get("numOfStars"), (String) request.get("feedback"));
        closeFeedbackDialogAfterDelay();
    }

    private void closeFeedbackDialogAfterDelay() {
        // The shell is looked up by its title on the UI thread when this block runs. The 3000 ms
        // timer then closes that same shell, so the dialog stays open for three seconds after
        // submission.
        UISynchronizeService.asyncExec(() -> {
            Shell feedbackShell = ComponentFinder.findShell("Share Your Feedback");
            UITimeUtil.setTimeout(() -> {
                DialogUtil.close(feedbackShell);
            }, 3000L);
        });
    }
}
