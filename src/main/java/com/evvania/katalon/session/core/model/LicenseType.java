package com.evvania.katalon.session.core.model;

/**
 * Kind of licence a session holds.
 */
public enum LicenseType {
    TRIAL, FREE, ENTERPRISE, EDUCATION
}
