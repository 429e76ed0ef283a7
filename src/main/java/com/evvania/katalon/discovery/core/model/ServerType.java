package com.evvania.katalon.discovery.core.model;

/**
 * Servers whose address the discovery server gives.
 */
public enum ServerType {
    TESTOPS
}
