package com.evvania.katalon.webserver;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Base of every handler of the local web server. Each exchange is wrapped in a {@link CustomRequest}; an exception
 * that leaves {@link #customHandle(CustomRequest)} is answered with 500, and the exchange is always ended.
 */
public abstract class CustomHttpHandler implements HttpHandler {
    private static final Logger logger = LoggerFactory.getLogger(CustomHttpHandler.class);

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        CustomRequest req = new CustomRequest(exchange);
        try {
            customHandle(req);
        } catch (Exception e) {
            logger.error("Request " + req.getMethod() + " " + req.getURI() + " failed", e);
            if (!req.isResponded()) {
                req.send(HttpURLConnection.HTTP_INTERNAL_ERROR, "Internal server error");
            }
        } finally {
            req.end();
        }
    }

    public abstract void customHandle(CustomRequest req) throws IOException;

    /**
     * Adds the CORS headers. A preflight (OPTIONS) request is answered here with 204.
     *
     * @return true when the request was a preflight and nothing more must be done with it
     */
    public boolean handlePreflightRequestAndCORS(CustomRequest req) throws IOException {
        req.setHeader("Access-Control-Allow-Origin", "*");
        req.setHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
        req.setHeader("Access-Control-Allow-Headers", "*");
        if ("OPTIONS".equalsIgnoreCase(req.getMethod())) {
            req.sendResponseHeaders(HttpURLConnection.HTTP_NO_CONTENT, -1);
            return true;
        }
        return false;
    }
}
