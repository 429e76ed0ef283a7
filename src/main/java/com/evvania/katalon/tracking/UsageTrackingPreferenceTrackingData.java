/*
 * Tracking payload recording whether usage tracking was switched on or off, built by a builder
 * that turns a boolean into an action label.
 */
package com.evvania.katalon.tracking;

import com.katalon.tracking.domain.model.TrackingData;

public class UsageTrackingPreferenceTrackingData extends TrackingData {

    private final String action;

    private UsageTrackingPreferenceTrackingData(Builder builder) {
        this.action = builder.action;
    }

    public String getAction() {
        return action;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * Defaults to "Disable", so a builder whose state() is never called reports the preference
         * as off; state(true) gives "Enable".
         */
        private String action = "Disable";

        public Builder state(final boolean state) {
            this.action = state ? "Enable" : "Disable";
            return this;
        }

        public UsageTrackingPreferenceTrackingData build() {
            return new UsageTrackingPreferenceTrackingData(this);
        }
    }
}
