/*
 * Stand-in for the usage-tracking library (an outside service): one event to send (kind, action and payload).
 */
package com.katalon.tracking.domain.model;

import com.katalon.tracking.constant.TrackingEventEnum;

public class TrackingRequest {

    private final TrackingEventEnum event;

    private final String action;

    private final TrackingData trackingData;

    private TrackingRequest(Builder builder) {
        this.event = builder.event;
        this.action = builder.action;
        this.trackingData = builder.trackingData;
    }

    public TrackingEventEnum getEvent() {
        return event;
    }

    public String getAction() {
        return action;
    }

    public TrackingData getTrackingData() {
        return trackingData;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private TrackingEventEnum event;

        private String action;

        private TrackingData trackingData;

        private Builder() {
        }

        public Builder event(TrackingEventEnum event) {
            this.event = event;
            return this;
        }

        public Builder action(String action) {
            this.action = action;
            return this;
        }

        public Builder trackingData(TrackingData trackingData) {
            this.trackingData = trackingData;
            return this;
        }

        public TrackingRequest build() {
            return new TrackingRequest(this);
        }
    }
}
