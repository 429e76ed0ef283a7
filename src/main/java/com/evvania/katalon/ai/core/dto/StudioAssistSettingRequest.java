package com.evvania.katalon.ai.core.dto;

/**
 * A Studio Assist settings action posted by the page as JSON, e.g. {@code {"action":"SETTING_OPENED"}}.
 */
public class StudioAssistSettingRequest {
    private String action;

    public String getAction() {
        return action;
    }
}
