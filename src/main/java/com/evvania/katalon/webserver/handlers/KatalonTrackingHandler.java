/*
 * Records start-page click analytics. The "event" query carries a JSON object whose "event" field
 * names a WebViewTrackingEvent. For START_PAGE, it records a link click when a non-blank url is
 * present and an area click otherwise. A blank query just ends the request.
 */
package com.evvania.katalon.webserver.handlers;

import com.evvania.katalon.core.util.internal.JsonUtil;
import com.evvania.katalon.tracking.service.Trackings;
import com.evvania.katalon.webserver.CustomHttpHandler;
import com.evvania.katalon.webserver.CustomRequest;
import com.evvania.katalon.webserver.types.WebViewTrackingEvent;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class KatalonTrackingHandler extends CustomHttpHandler {

	@Override
	public void customHandle(CustomRequest req) throws IOException {
        if(handlePreflightRequestAndCORS(req)) return;
        
        String rawEvent = req.query("event");
        if(StringUtils.isNotBlank(rawEvent)){
            // Parsed into a raw Map, so every value is assumed to be a string; a non-string value
            // fails only when read into a String variable.
            Map<String, String> event = JsonUtil.fromJson(rawEvent, Map.class);
        
            String eventName = event.get("event");
            // An unknown or missing event name makes valueOf throw before req.end.
            WebViewTrackingEvent eventType = WebViewTrackingEvent.valueOf(eventName);
            switch (eventType) {
                case START_PAGE:
                    String area = event.get("area");
                    String url = event.get("url");
                    // For example {"event":"START_PAGE","area":"x","url":""} counts as an area
                    // click because the url is blank.
                    if(StringUtils.isNotBlank(url)){
                        Trackings.trackStartPageLinkClicked(area, url);
                    } else {
                        Trackings.trackStartPageAreaClicked(area);
                    }
                    break;
            }
        }

        req.end();
    }
}
