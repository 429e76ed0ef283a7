/*
 * Records start page click analytics sent from the embedded browser. The event's name selects a
 * WebViewTrackingEvent constant, and only START_PAGE events reach the tracking service.
 */
package com.evvania.katalon.webserver.handlers;

import com.equo.chromium.swt.Browser;
import com.katalon.composer.core.webview.browserfunction.BrowserFunctionBridge;
import com.evvania.katalon.tracking.service.Trackings;
import com.evvania.katalon.webserver.types.WebViewTrackingEvent;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class KatalonTrackingRpcHandler {

    public void registerBrowserfunctions(BrowserFunctionBridge browserFunctionHelper, Browser browser) {
        browserFunctionHelper.registerBrowserFunction("startPageView.trackEvent", Map.class,
                (event) -> {
                    String eventName = (String) event.get("event");
                    // valueOf throws IllegalArgumentException for a name with no matching
                    // constant, and NullPointerException when "event" is absent.
                    WebViewTrackingEvent eventType = WebViewTrackingEvent.valueOf(eventName);

                    switch (eventType) {
                        case START_PAGE:
                            {
                                String area = (String) event.get("area");
                                String url = (String) event.get("url");

                                // A non-blank url means a link inside the area was clicked. A
                                // blank or missing url records a click on the area itself.
                                if (StringUtils.isNotBlank(url)) {
                                    Trackings.trackStartPageLinkClicked(area, url);
                                } else {
                                    Trackings.trackStartPageAreaClicked(area);
                                }
                            }
                            break;
                        // Other event kinds are accepted and ignored.
                        default:
                            break;
                    }
                });
    }

}
