/*
 * Builds a ProxyConfig from the application's saved authentication proxy information, whatever
 * ProxyType is asked for, because the argument is not read. The stored option text becomes a
 * ProxyOption by its exact constant name.
 */
package com.evvania.katalon.network.core.services;

import com.evvania.katalon.application.utils.ApplicationProxyUtil;
import com.evvania.katalon.core.network.ProxyInformation;
import com.evvania.katalon.network.core.model.config.ProxyConfig;
import com.evvania.katalon.network.core.model.config.ProxyType;
import com.katalon.platform.api.network.ApplicationProxyPreference.ProxyOption;

/**
 * The network settings the user saved: the authentication proxy of the proxy settings.
 */
public class NetworkPreferences implements INetworkPreferences {

    @Override
    public ProxyConfig getProxyConfig(ProxyType proxyType) {
        ProxyInformation information = ApplicationProxyUtil.getAuthProxyInformation();
        ProxyOption option;
        try {
            // valueOf is case-sensitive: "MANUAL_CONFIG" matches, but "manual_config", an unknown
            // name or a null option falls back to NO_PROXY, which makes ApacheHttpClient connect
            // directly.
            option = ProxyOption.valueOf(information.getProxyOption());
        } catch (IllegalArgumentException | NullPointerException e) {
            option = ProxyOption.NO_PROXY;
        }
        return new ProxyConfig(option, information.getProxyServerType(), information.getProxyServerAddress(),
                information.getProxyServerPort(), information.getUsername(), information.getPassword());
    }
}
