/*
 * Stand-in for the usage-tracking library (an outside service): the base of every event payload. A payload is sent
 * as the JSON of its fields.
 */
package com.katalon.tracking.domain.model;

public class TrackingData {
}
