/*
 * Gives the proxy setting to use for one kind of traffic, chosen by ProxyType.
 */
package com.evvania.katalon.network.core.services;

import com.evvania.katalon.network.core.model.config.ProxyConfig;
import com.evvania.katalon.network.core.model.config.ProxyType;

/**
 * The user's network settings.
 */
public interface INetworkPreferences {

    ProxyConfig getProxyConfig(ProxyType proxyType);
}
