/*
 * Holds an answer as the constructor receives it. The headers are an ordered list of name-value
 * entries, so a name such as Set-Cookie may repeat, and the body is raw bytes that callers decode
 * themselves. The list and the array are stored as passed, not copied.
 */
package com.evvania.katalon.network.core.model;

import java.util.List;
import java.util.Map;

/**
 * Status, headers and body (its bytes as sent) of an answer.
 */
public class HttpResponse {

    private final int statusCode;

    private final List<Map.Entry<String, String>> headers;

    private final byte[] body;

    public HttpResponse(int statusCode, List<Map.Entry<String, String>> headers, byte[] body) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public List<Map.Entry<String, String>> getHeaders() {
        return headers;
    }

    public byte[] getBody() {
        return body;
    }
}
