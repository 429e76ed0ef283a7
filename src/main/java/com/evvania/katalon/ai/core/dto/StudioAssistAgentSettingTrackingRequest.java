package com.evvania.katalon.ai.core.dto;

/**
 * A Studio Assist agent-setting tracking record posted by the page as a JSON object; it is handed on as the event's
 * data.
 */
public class StudioAssistAgentSettingTrackingRequest {
}
