package com.evvania.katalon.application.utils;

/**
 * How the user signed in last.
 */
public enum LoginMethod {
    CREDENTIAL, SSO, OFFLINE_LICENSE
}
