package com.evvania.katalon.application;

/**
 * The program's feature services, reachable from any class.
 */
public class KatalonApplicationActivator {

    private static final FeatureActivator FEATURE_ACTIVATOR = new FeatureActivator();

    public static FeatureActivator getFeatureActivator() {
        return FEATURE_ACTIVATOR;
    }
}
