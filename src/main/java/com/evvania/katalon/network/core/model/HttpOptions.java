/*
 * Immutable headers and proxy for one request, made through the nested Builder. headers(...)
 * copies the given map and build wraps the builder's map read-only, so later changes to the
 * caller's map do not reach the options. Without a headers call the options hold an empty map, and
 * without proxy(...) the proxy is null.
 */
package com.evvania.katalon.network.core.model;

import com.evvania.katalon.network.core.model.config.ProxyConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Headers and proxy of one request.
 */
public class HttpOptions {

    private final Map<String, String> headers;

    private final ProxyConfig proxy;

    private HttpOptions(Map<String, String> headers, ProxyConfig proxy) {
        this.headers = headers;
        this.proxy = proxy;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * The proxy to use, or null for a direct connection.
     */
    public ProxyConfig getProxy() {
        return proxy;
    }

    public static class Builder {

        private Map<String, String> headers = new HashMap<>();

        private ProxyConfig proxy;

        public Builder headers(Map<String, String> headers) {
            this.headers = new HashMap<>(headers);
            return this;
        }

        public Builder proxy(ProxyConfig proxy) {
            this.proxy = proxy;
            return this;
        }

        public HttpOptions build() {
            return new HttpOptions(Collections.unmodifiableMap(headers), proxy);
        }
    }
}
