/*
 * Tracking payload that carries a single source value. Because the constructor is private,
 * instances come only from the nested Builder, whose source at build time is copied into the final
 * field.
 */
package com.evvania.katalon.testops.core.tracking;

import com.katalon.tracking.domain.model.TrackingData;

/**
 * Usage data of a link to the TestOps platform: where it was clicked.
 */
public class TruePlatformLinkTrackingData extends TrackingData {

    private final String source;

    private TruePlatformLinkTrackingData(Builder builder) {
        this.source = builder.source;
    }

    public String getSource() {
        return source;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private String source;

        public Builder source(String source) {
            this.source = source;
            return this;
        }

        /**
         * Each call makes a new payload, so changing source afterwards leaves payloads already
         * built unchanged.
         */
        public TruePlatformLinkTrackingData build() {
            return new TruePlatformLinkTrackingData(this);
        }
    }
}
