package com.evvania.katalon.application.userprofile;

/**
 * How much test automation the user has done, as answered in the quick-start survey.
 */
public enum UserExperienceLevel {
    EXPERIENCED, FRESHER
}
