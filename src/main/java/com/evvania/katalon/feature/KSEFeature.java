package com.evvania.katalon.feature;

/**
 * Features of the program that a licence may grant.
 */
public enum KSEFeature {
    UNLIMITED_TEST_SUITE_CREATIONS
}
