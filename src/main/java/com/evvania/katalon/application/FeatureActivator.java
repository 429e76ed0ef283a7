package com.evvania.katalon.application;

import java.util.Map;

import com.evvania.katalon.core.util.internal.JsonUtil;

/**
 * Turns the replies of the TestOps (analytics) server into text for the user.
 */
public class FeatureActivator {

    private static final String[] MESSAGE_KEYS = { "message", "error_description", "error" };

    /**
     * The readable message of a server error: the error's text when the server sent a JSON error object
     * ({@code message}, {@code error_description} or {@code error}), else the reply as it is.
     *
     * @throws com.google.gson.JsonParseException when the reply looks like JSON but is not
     */
    public String getTestOpsMessage(String reply) {
        if (reply == null) {
            return "";
        }
        String trimmed = reply.trim();
        int start = trimmed.indexOf('{');
        if (start < 0 || !trimmed.endsWith("}")) {
            return reply;
        }
        Map<?, ?> error = JsonUtil.fromJson(trimmed.substring(start), Map.class);
        if (error != null) {
            for (String key : MESSAGE_KEYS) {
                Object message = error.get(key);
                if (message instanceof String text && !text.isBlank()) {
                    return text;
                }
            }
        }
        return reply;
    }
}
