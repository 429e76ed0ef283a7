package com.evvania.katalon.application.utils;

/**
 * A version of the program, with its build number.
 */
public class Version {

    private final int buildNumber;

    public Version(int buildNumber) {
        this.buildNumber = buildNumber;
    }

    public int getBuildNumber() {
        return buildNumber;
    }
}
