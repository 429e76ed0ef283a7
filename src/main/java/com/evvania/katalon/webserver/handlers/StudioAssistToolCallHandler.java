/*
 * Relays a tool-call decision from the Studio Assist page to the event broker: the JSON body
 * becomes a StudioAssistToolCallRequest, its enum action selects one of four topics, and the
 * request is posted as the event data. Any exception in parsing, dispatching or ending the
 * exchange is logged and answered with status 400.
 */
package com.evvania.katalon.webserver.handlers;

import com.evvania.katalon.ai.core.dto.StudioAssistToolCallRequest;
import com.evvania.katalon.core.util.internal.JsonUtil;
import com.evvania.katalon.webserver.CustomHttpHandler;
import com.evvania.katalon.webserver.CustomRequest;

import jakarta.inject.Inject;

import java.io.IOException;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StudioAssistToolCallHandler extends CustomHttpHandler {
    private static final Logger logger = LoggerFactory.getLogger(StudioAssistToolCallHandler.class);

    @Inject
    private IEventBroker eventBroker;

    @Override
    public void customHandle(CustomRequest req) throws IOException {
        try {
            StudioAssistToolCallRequest toolCallRequest = JsonUtil.fromJson(
                    req.getRequestDataAsString(),
                    StudioAssistToolCallRequest.class
            );

            // There is no default branch, so an action value outside these four posts nothing but
            // the exchange still ends normally. A null action throws NullPointerException here and
            // takes the 400 path.
            switch (toolCallRequest.getAction()) {
                case APPROVE_TOOL_CALL:
                    eventBroker.post("ON_STUDIO_ASSIST_APPROVE_TOOL_CALL", toolCallRequest);
                    break;

                case DENY_TOOL_CALL:
                    eventBroker.post("ON_STUDIO_ASSIST_DENY_TOOL_CALL", toolCallRequest);
                    break;

                case ACKNOWLEDGE_MAXED_TOOL_CALL:
                    eventBroker.post("ON_STUDIO_ASSIST_ACKNOWLEDGE_MAXED_TOOL_CALL", toolCallRequest);
                    break;

                case REJECT_MAXED_TOOL_CALL:
                    eventBroker.post("ON_STUDIO_ASSIST_REJECT_MAXED_TOOL_CALL", toolCallRequest);
                    break;
            }
            req.end();
        } catch (Exception e) {
            logger.error("Exception while handling tool call request | %s".formatted(e.getMessage()), e);
            req.sendResponseHeaders(400, -1);
        }
    }
}
