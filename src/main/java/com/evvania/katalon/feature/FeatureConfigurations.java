package com.evvania.katalon.feature;

/**
 * Limits that apply while a feature is not granted.
 */
public class FeatureConfigurations {

    /**
     * How many test suites a project may hold without {@link KSEFeature#UNLIMITED_TEST_SUITE_CREATIONS}.
     */
    public static final int LIMITED_TEST_SUITES = 5;

    private FeatureConfigurations() {
    }
}
