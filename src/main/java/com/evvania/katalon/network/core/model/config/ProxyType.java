package com.evvania.katalon.network.core.model.config;

/**
 * What traffic a proxy setting is for: AUTHENTICATION is the traffic to the sign-in, licence and
 * other servers of the vendor.
 */
public enum ProxyType {
    AUTHENTICATION
}
