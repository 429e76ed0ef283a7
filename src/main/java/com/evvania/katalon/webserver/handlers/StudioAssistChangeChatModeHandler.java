/*
 * Turns a JSON request body into a change-chat-mode request and posts it on the event broker topic
 * for StudioAssist subscribers to act on. Any failure while parsing or posting is logged and
 * answered with a 400 status instead of a normal end.
 */
package com.evvania.katalon.webserver.handlers;

import com.evvania.katalon.ai.core.dto.StudioAssistChangeChatModeRequest;
import com.evvania.katalon.core.util.internal.JsonUtil;
import com.evvania.katalon.webserver.CustomHttpHandler;
import com.evvania.katalon.webserver.CustomRequest;

import jakarta.inject.Inject;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StudioAssistChangeChatModeHandler extends CustomHttpHandler {

	private static final Logger logger = LoggerFactory.getLogger(StudioAssistChangeChatModeHandler.class);

	@Inject
	private IEventBroker eventBroker;

	@Override
	public void customHandle(CustomRequest req) throws IOException {
		try {
			StudioAssistChangeChatModeRequest request = JsonUtil.fromJson(req.getRequestDataAsString(), StudioAssistChangeChatModeRequest.class);
			eventBroker.post("ON_STUDIO_ASSIST_CHANGE_CHAT_MODE", request);
			// The request is ended only after a successful post; the failure path replies through
			// sendResponseHeaders instead.
			req.end();
		} catch (Exception e) {
			logger.error("Exception while handling change chat mode request | %s".formatted(e.getMessage()) , e);
			// A bad body or failed post gets status 400, with -1 passed as the length argument.
			req.sendResponseHeaders(HttpURLConnection.HTTP_BAD_REQUEST, -1);
		}
	}
}
