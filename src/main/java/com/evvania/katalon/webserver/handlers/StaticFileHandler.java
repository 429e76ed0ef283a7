/*
 * Serves files packaged on the classpath under a root folder over HTTP, and answers unknown paths
 * with the root's index.html. It picks a content type from the request path. HEAD requests get
 * headers only, and other methods get the bytes.
 */
package com.evvania.katalon.webserver.handlers;

import com.evvania.katalon.composer.components.impl.util.ResourcesUtil;
import com.evvania.katalon.core.util.MimeTypeUtil;
import com.evvania.katalon.webserver.CustomHttpHandler;
import com.evvania.katalon.webserver.CustomRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.commons.lang3.StringUtils;

public class StaticFileHandler extends CustomHttpHandler {
    private String rootFolder;

    public StaticFileHandler(String rootFolder) {
        this.rootFolder = rootFolder;
    }

    @Override
    public void customHandle(CustomRequest req) throws IOException {
        String path = req.getURI().getPath();
        byte[] content = getResource(path);

        // The type comes from the requested path even when index.html is served in its place, so
        // the label is whatever MimeTypeUtil returns for that path.
        String contentType = null;
        if (shouldUseHtmlContentType(path)) {
            contentType = "text/html";
        } else {
            contentType = MimeTypeUtil.getMimeType(path);
        }
        // No header is set when no type is known for the path.
        if (contentType != null) {
            req.setHeader("Content-Type", contentType);
        }
        if (StringUtils.equals(req.getMethod(), "HEAD")) {
            // For HEAD, an empty resource gets 400 instead of 200.
            if (content.length <= 0) {
                req.sendResponseHeaders(HttpURLConnection.HTTP_BAD_REQUEST, -1);
                return;
            }
            // HEAD reports the length a GET would send but returns before writing the content.
            req.setHeader("Content-Length", content.length);
            req.sendResponseHeaders(HttpURLConnection.HTTP_OK, -1);
            return;
        }
        req.send(content);
    }

    private byte[] getResource(String filePath) throws IOException {
        // A null root is treated as empty here. For example, root "web" and path "/app.js" load
        // the resource "web/app.js".
        String fullPath = StringUtils.defaultString(rootFolder) + filePath;
        InputStream inputStream = getClass().getClassLoader().getResourceAsStream(fullPath);
        if (inputStream == null) {
            // Unknown paths fall back to the single-page entry point
            String indexPath = rootFolder + "/index.html";
            inputStream = getClass().getClassLoader().getResourceAsStream(indexPath);
        }
        return ResourcesUtil.readResource(inputStream, false);
    }

    // never used
    private byte[] getDevResource(String filePath) throws IOException {
        String fullPath = StringUtils.defaultString(rootFolder) + filePath;
        InputStream inputStream = null;

        inputStream = new File(fullPath).exists() ? new FileInputStream(fullPath) : null;
        if (inputStream == null) {
            String indexPath = rootFolder + "/index.html";
            inputStream = new FileInputStream(indexPath);
        }
        return ResourcesUtil.readResource(inputStream, false);
    }

    private boolean shouldUseHtmlContentType(String path) {
        // Knowledge Hub pages are always served as HTML
        return path.contains("KnowledgeHub");
    }
}
