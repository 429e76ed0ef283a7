/*
 * Stand-in for the usage-tracking library (an outside service): sends usage events. Its implementation here is
 * RecordingTrackingService.
 */
package com.katalon.tracking.service;

import com.katalon.tracking.domain.model.TrackingRequest;

public interface ITrackingService {

    void trackUsage(TrackingRequest request);
}
