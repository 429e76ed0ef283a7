/*
 * Stand-in for the usage-tracking library (an outside service): the event kinds the program sends.
 */
package com.katalon.tracking.constant;

public enum TrackingEventEnum {
    KATALON_STUDIO_USED
}
