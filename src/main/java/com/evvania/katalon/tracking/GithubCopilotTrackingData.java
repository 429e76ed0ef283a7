/*
 * Immutable tracking payload that carries a single Copilot action string. It can only be created
 * through the nested builder, and build() copies the builder's value into the final field.
 */
package com.evvania.katalon.tracking;

import com.katalon.tracking.domain.model.TrackingData;

public class GithubCopilotTrackingData extends TrackingData {

    private final String githubCopilotAction;

    private GithubCopilotTrackingData(Builder builder) {
        this.githubCopilotAction = builder.githubCopilotAction;
    }

    public String getGithubCopilotAction() {
        return githubCopilotAction;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private String githubCopilotAction;

        private Builder() {
        }

        /**
         * An action that is never set stays null, so build() with no setter call gives a payload
         * whose getter returns null.
         */
        public Builder githubCopilotAction(final String githubCopilotAction) {
            this.githubCopilotAction = githubCopilotAction;
            return this;
        }

        public GithubCopilotTrackingData build() {
            return new GithubCopilotTrackingData(this);
        }
    }
}
