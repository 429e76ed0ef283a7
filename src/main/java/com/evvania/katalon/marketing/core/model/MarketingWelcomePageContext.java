package com.evvania.katalon.marketing.core.model;

/**
 * Asks the marketing server for the page that welcomes a user who has just signed up.
 */
public class MarketingWelcomePageContext {

    public static final String PAGE = "welcome";

    public String getPage() {
        return PAGE;
    }
}
