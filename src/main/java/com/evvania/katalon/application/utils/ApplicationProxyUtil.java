package com.evvania.katalon.application.utils;

import java.io.IOException;

import com.evvania.katalon.core.network.ProxyInformation;
import com.evvania.katalon.core.util.internal.JsonUtil;

/**
 * The proxy that sign-in and licence traffic goes through, kept in the application properties.
 */
public class ApplicationProxyUtil {

    private static final String AUTH_PROXY_PROPERTY = "proxy.authentication";

    /**
     * The saved settings; no proxy when none were saved.
     */
    public static ProxyInformation getAuthProxyInformation() {
        String json = ApplicationInfo.getAppProperty(AUTH_PROXY_PROPERTY);
        ProxyInformation information = json != null ? JsonUtil.fromJson(json, ProxyInformation.class) : null;
        return information != null ? information : new ProxyInformation();
    }

    public static void saveAuthProxyInformation(ProxyInformation information) throws IOException {
        if (information == null) {
            throw new IOException("No proxy settings to save");
        }
        ApplicationInfo.storeAppProperty(AUTH_PROXY_PROPERTY, JsonUtil.toJson(information));
    }
}
