/*
 * Holds one proxy configuration as mutable fields. The text fields start as empty strings rather
 * than null, so a reader that never set them gets "" back.
 */
package com.evvania.katalon.core.network;

/**
 * The proxy settings of one kind of traffic. The option is the name of an
 * {@code ApplicationProxyPreference.ProxyOption} (no proxy by default).
 */
public class ProxyInformation {

    private String proxyOption = "NO_PROXY";

    private String proxyServerType = "";

    private String proxyServerAddress = "";

    /**
     * Starts at 0, the same value that setProxyServerPort stores for text that is not a number.
     */
    private int proxyServerPort;

    private String username = "";

    private String password = "";

    private String exceptionList = "";

    public String getProxyOption() {
        return proxyOption;
    }

    public void setProxyOption(String proxyOption) {
        this.proxyOption = proxyOption;
    }

    public String getProxyServerType() {
        return proxyServerType;
    }

    public void setProxyServerType(String proxyServerType) {
        this.proxyServerType = proxyServerType;
    }

    public String getProxyServerAddress() {
        return proxyServerAddress;
    }

    public void setProxyServerAddress(String proxyServerAddress) {
        this.proxyServerAddress = proxyServerAddress;
    }

    public int getProxyServerPort() {
        return proxyServerPort;
    }

    /**
     * A port given as text; text that is no number counts as no port (0).
     */
    public void setProxyServerPort(String proxyServerPort) {
        try {
            // Surrounding spaces are trimmed first, so " 8080 " gives 8080. No range check is
            // made, so "-1" or "70000" is stored as given, while "80a" or a value beyond int range
            // fails to parse.
            this.proxyServerPort = Integer.parseInt(proxyServerPort.trim());
        } catch (NumberFormatException | NullPointerException e) {
            this.proxyServerPort = 0;
        }
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setExceptionList(String exceptionList) {
        this.exceptionList = exceptionList;
    }
}
