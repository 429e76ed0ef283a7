package com.evvania.katalon.application.utils;

/**
 * A version of the program: "major.minor.micro" and its build number.
 */
public class Version {

    private final String version;

    private final int buildNumber;

    public Version(String version, int buildNumber) {
        this.version = version;
        this.buildNumber = buildNumber;
    }

    public String getVersion() {
        return version;
    }

    public int getBuildNumber() {
        return buildNumber;
    }

    @Override
    public String toString() {
        return version + "." + buildNumber;
    }
}
