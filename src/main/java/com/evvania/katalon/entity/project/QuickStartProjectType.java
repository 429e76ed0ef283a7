package com.evvania.katalon.entity.project;

/**
 * The testing type a user chooses for the onboarding walkthrough.
 */
public enum QuickStartProjectType {
    WEBUI, MOBILE, API, DESKTOP, BDD
}
