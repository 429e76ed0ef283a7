/*
 * Stand-in for the plug-in platform's network API (com.katalon.platform.api.network), which no
 * registry serves: only the proxy options that the program reads and writes.
 */
package com.katalon.platform.api.network;

public interface ApplicationProxyPreference {

    /**
     * How requests reach the network.
     */
    enum ProxyOption {
        NO_PROXY, USE_SYSTEM, MANUAL_CONFIG
    }
}
