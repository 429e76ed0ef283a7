package com.evvania.katalon.webserver.types;

/**
 * The kinds of tracking event a page sends (KatalonTrackingHandler, KatalonTrackingRpcHandler).
 */
public enum WebViewTrackingEvent {
    START_PAGE
}
