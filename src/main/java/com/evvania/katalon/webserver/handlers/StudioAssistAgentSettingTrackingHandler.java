/*
 * Receives agent setting tracking data over HTTP as a JSON body, turns it into a request object
 * and republishes it on the event broker for subscribers.
 */
package com.evvania.katalon.webserver.handlers;

import com.evvania.katalon.ai.core.dto.StudioAssistAgentSettingTrackingRequest;
import com.evvania.katalon.core.util.internal.JsonUtil;
import com.evvania.katalon.webserver.CustomHttpHandler;
import com.evvania.katalon.webserver.CustomRequest;

import jakarta.inject.Inject;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StudioAssistAgentSettingTrackingHandler extends CustomHttpHandler {

    private static final Logger logger = LoggerFactory.getLogger(StudioAssistAgentSettingTrackingHandler.class);

    /**
     * Filled by injection; the handler must be injected before it serves requests.
     */
    @Inject
    private IEventBroker eventBroker;

    @Override
    public void customHandle(CustomRequest req) throws IOException {
        try {
            StudioAssistAgentSettingTrackingRequest request = JsonUtil.fromJson(req.getRequestDataAsString(),
                    StudioAssistAgentSettingTrackingRequest.class);

            eventBroker.post("ON_STUDIO_ASSIST_AGENT_SETTING_TRACKING", request);

            req.end();
        } catch (Exception e) {
            logger.error("Exception while handling agent setting tracking request", e);
            req.sendResponseHeaders(HttpURLConnection.HTTP_BAD_REQUEST, -1);
        }
    }

}
