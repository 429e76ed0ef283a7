/*
 * Maps a file path to a MIME type. The suffix after the last dot of the final path segment is
 * looked up in a fixed table of common web types, and only when that fails does it fall back to
 * the JDK's guess from the name.
 */
package com.evvania.katalon.core.util;

import java.net.URLConnection;
import java.util.Locale;
import java.util.Map;

public class MimeTypeUtil {

    /**
     * Keys are lower-case extensions without the dot; Map.ofEntries makes the table immutable.
     */
    private static final Map<String, String> WEB_TYPES = Map.ofEntries(
            Map.entry("html", "text/html"), Map.entry("htm", "text/html"), Map.entry("css", "text/css"),
            Map.entry("js", "text/javascript"), Map.entry("mjs", "text/javascript"),
            Map.entry("json", "application/json"), Map.entry("map", "application/json"),
            Map.entry("svg", "image/svg+xml"), Map.entry("png", "image/png"), Map.entry("jpg", "image/jpeg"),
            Map.entry("jpeg", "image/jpeg"), Map.entry("gif", "image/gif"), Map.entry("ico", "image/x-icon"),
            Map.entry("webp", "image/webp"), Map.entry("woff", "font/woff"), Map.entry("woff2", "font/woff2"),
            Map.entry("ttf", "font/ttf"), Map.entry("txt", "text/plain"), Map.entry("xml", "application/xml"),
            Map.entry("wasm", "application/wasm"));

    /**
     * The MIME type of a file by its name's extension (a query or fragment is ignored); null when unknown.
     */
    public static String getMimeType(String path) {
        // A null path gives null without reaching the fallback.
        if (path == null) {
            return null;
        }
        // Drops everything from the first ? or # onward, so "app.js?v=2" becomes "app.js".
        String name = path.replaceAll("[?#].*$", "");
        int dot = name.lastIndexOf('.');
        // The dot must come after the last slash, so in "a.b/readme" the dot belongs to a folder
        // and the table is skipped.
        if (dot >= 0 && dot > name.lastIndexOf('/')) {
            // Lower-casing makes "LOGO.PNG" match "png".
            String type = WEB_TYPES.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));
            if (type != null) {
                return type;
            }
        }
        // This can still return null when the JDK knows no type either.
        return URLConnection.guessContentTypeFromName(name);
    }
}
