/*
 * Carries one proxy setting from the preferences to the HTTP client without validating it; the
 * option decides which other fields count. ApacheHttpClient reads the server type, host, port and
 * credentials only for MANUAL_CONFIG, where a blank type means http.
 */
package com.evvania.katalon.network.core.model.config;

import com.katalon.platform.api.network.ApplicationProxyPreference.ProxyOption;

/**
 * A proxy to send requests through: none, the system's, or a manual one with optional credentials.
 */
public class ProxyConfig {

    private ProxyOption proxyOption;

    private String serverType;

    private String host;

    private int port;

    /**
     * A blank username means the client registers no proxy credentials, whatever the password
     * holds.
     */
    private String username;

    private String password;

    public ProxyConfig(ProxyOption proxyOption, String serverType, String host, int port, String username,
            String password) {
        this.proxyOption = proxyOption;
        this.serverType = serverType;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public ProxyOption getProxyOption() {
        return proxyOption;
    }

    /**
     * HTTP, HTTPS or SOCKS.
     */
    public String getServerType() {
        return serverType;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
