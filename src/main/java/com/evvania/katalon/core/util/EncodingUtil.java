package com.evvania.katalon.core.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import com.evvania.katalon.core.util.internal.JsonUtil;

public class EncodingUtil {

    /**
     * Encodes a value for a URL query the way JavaScript's encodeURIComponent does. A value that is not a
     * string (a list, a map) is first written as JSON, so the page reads it back with JSON.parse.
     */
    public static String encodeURIComponent(Object value) {
        String text = value instanceof String string ? string : JsonUtil.toJson(value);
        return URLEncoder.encode(text, StandardCharsets.UTF_8)
                .replace("+", "%20")
                .replace("%21", "!")
                .replace("%27", "'")
                .replace("%28", "(")
                .replace("%29", ")")
                .replace("%7E", "~");
    }
}
