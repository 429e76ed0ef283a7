package com.evvania.katalon.marketing.core.model;

/**
 * Address of a marketing page.
 */
public class MarketingUrl {

    private String url;

    public MarketingUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
