package com.evvania.katalon.ai.core.dto;

/**
 * A Studio Assist answer to a tool call posted by the page as JSON, e.g. {@code {"action":"APPROVE_TOOL_CALL"}}.
 */
public class StudioAssistToolCallRequest {
    private ToolCallAction action;

    public ToolCallAction getAction() {
        return action;
    }

    public enum ToolCallAction {
        APPROVE_TOOL_CALL, DENY_TOOL_CALL, ACKNOWLEDGE_MAXED_TOOL_CALL, REJECT_MAXED_TOOL_CALL
    }
}
