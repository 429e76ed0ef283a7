/*
 * Turns a Studio Assist settings request into an event-broker notification: the JSON request body
 * is parsed into a StudioAssistSettingRequest, its action string picks an event topic, and the
 * whole parsed request is posted as the event data. After posting, the HTTP exchange is ended and
 * nothing else is written back, so the caller learns nothing about how subscribers handle the
 * event.
 */
package com.evvania.katalon.webserver.handlers;

import com.evvania.katalon.ai.core.dto.StudioAssistSettingRequest;
import com.evvania.katalon.core.util.internal.JsonUtil;
import com.evvania.katalon.webserver.CustomHttpHandler;
import com.evvania.katalon.webserver.CustomRequest;

import jakarta.inject.Inject;

import java.io.IOException;

import org.eclipse.e4.core.services.events.IEventBroker;

public class StudioAssistSettingHandler extends CustomHttpHandler {
    @Inject
    private IEventBroker eventBroker;

    @Override
    public void customHandle(CustomRequest req) throws IOException {
        // Parse errors are not caught here, so they leave customHandle before any event is posted
        // or req.end() runs.
        StudioAssistSettingRequest request = JsonUtil.fromJson(req.getRequestDataAsString(), StudioAssistSettingRequest.class);

        // Matching is exact and case-sensitive, and a null action makes this String switch throw
        // NullPointerException. Topic names do not always mirror the action: REFRESH_SERVER and
        // DELETE_SERVER map to ..._AUTO_... topics, and AUTHORIZE_MCP_SERVER maps to
        // ON_STUDIO_ASSIST_AUTHORIZE_SERVER, so subscribers must listen on the topic strings
        // exactly as written.
        switch (request.getAction()) {
            case "REFRESH_SERVER":
                eventBroker.post("ON_STUDIO_ASSIST_AUTO_REFRESH_SERVER", request);
                break;

            case "SETTING_OPENED":
                eventBroker.post("ON_STUDIO_ASSIST_SETTING_OPENED", request);
                break;

            case "AUTO_TOOL_APPROVAL":
                eventBroker.post("ON_STUDIO_ASSIST_AUTO_TOOL_APPROVAL", request);
                break;

            case "MAX_TOOL_CALL":
                eventBroker.post("ON_STUDIO_ASSIST_MAX_TOOL_CALL", request);
                break;

            case "RESET_TOOL_APPROVAL":
                eventBroker.post("ON_STUDIO_ASSIST_RESET_TOOL_APPROVAL", request);
                break;

            case "DELETE_SERVER":
                eventBroker.post("ON_STUDIO_ASSIST_AUTO_DELETE_SERVER", request);
                break;

            case "OPEN_MCP_SETTING":
                eventBroker.post("ON_STUDIO_ASSIST_OPEN_MCP_SETTING", request);
                break;

            case "ADD_MCP_SERVER":
                eventBroker.post("ON_STUDIO_ASSIST_ADD_MCP_SERVER", request);
                break;

            case "SELECT_ALL_TOOLS":
                eventBroker.post("ON_STUDIO_ASSIST_SELECT_ALL_TOOLS", request);
                break;

            case "DESELECT_ALL_TOOLS":
                eventBroker.post("ON_STUDIO_ASSIST_DESELECT_ALL_TOOLS", request);
                break;

            case "SELECT_TOOL":
                eventBroker.post("ON_STUDIO_ASSIST_SELECT_TOOL", request);
                break;

            case "DESELECT_TOOL":
                eventBroker.post("ON_STUDIO_ASSIST_DESELECT_TOOL", request);
                break;

            case "DISABLE_SERVER":
                eventBroker.post("ON_STUDIO_ASSIST_DISABLE_SERVER", request);
                break;

            case "ENABLE_SERVER":
                eventBroker.post("ON_STUDIO_ASSIST_ENABLE_SERVER", request);
                break;

            case "AUTHORIZE_MCP_SERVER":
                eventBroker.post("ON_STUDIO_ASSIST_AUTHORIZE_SERVER", request);
                break;

            // Any other action, e.g. "refresh_server" in lower case, falls through to the generic
            // settings topic instead of being rejected.
            default:
                eventBroker.post("ON_STUDIO_ASSIST_SETTING", request);
                break;
        }

        // IEventBroker.post delivers asynchronously, so the exchange may end before subscribers
        // have run.
        req.end();
    }
}
