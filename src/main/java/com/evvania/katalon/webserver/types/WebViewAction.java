package com.evvania.katalon.webserver.types;

/**
 * The actions a page asks for with {@code ?action=} (KatalonActionHandler).
 */
public enum WebViewAction {
    CHECK_FOR_UPDATE, REVIEW_BEST_PRACTICE, INTEGRATE_WITH_PLATFORM, SEND_STUDIOASSIST_FEEDBACK,
    OPEN_STUDIOASSIST_CHAT
}
