/*
 * Holds the title and the message shown when a licence's limit on test suites blocks creating
 * another one.
 */
package com.evvania.katalon.composer.components.impl.constants;

/**
 * Texts of the UI toolkit's dialogs.
 */
public class ComposerComponentsImplMessageConstants {

    public static final String DIA_KSE_FEATURE_RESTRICT_UNLIMITED_TEST_SUITE_CREATIONS = "Test Suite Limit Reached";

    public static final String MSG_KSE_FEATURE_RESTRICT_UNLIMITED_TEST_SUITE_CREATIONS = "Your current license allows a limited number of test suites. Upgrade to create unlimited test suites.";
}
