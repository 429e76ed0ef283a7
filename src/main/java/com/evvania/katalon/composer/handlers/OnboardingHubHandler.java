package com.evvania.katalon.composer.handlers;

import org.eclipse.swt.program.Program;

/**
 * Opens the onboarding hub of enterprise customers in the system's browser.
 */
public class OnboardingHubHandler {

    public static final String ONBOARDING_HUB_URL = "https://www.vendor.example/onboarding-hub";

    public void execute() {
        Program.launch(ONBOARDING_HUB_URL);
    }
}
