package com.evvania.katalon.testops.services;

import com.evvania.katalon.composer.testops.service.AnalyticsSettingStore;

/**
 * Makes the URL builder of a project's TestOps settings.
 */
public class TrueUrlBuilderFactory {

    private TrueUrlBuilderFactory() {
    }

    public static TrueUrlBuilder from(AnalyticsSettingStore store) {
        return new TrueUrlBuilder(store.getServerEndpoint(), store.getTeam(), store.getProject());
    }
}
