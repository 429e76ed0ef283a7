/*
 * Stand-in for the tutorial content server, which cannot be had: a small HTTP server on loopback that serves the
 * files of its own data folder (data/ beside this class: the tutorial collection JSON and the tutorials' images)
 * under the same paths. Started as an OSGi component (OSGI-INF/tutorial-content-server.xml); when the setting
 * com.evvania.katalon.tutorialContentUrl is not given, it points that setting at itself.
 */
package com.evvania.katalon.stubs.tutorial;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class TutorialContentServer {

    /** System property: the port to listen on (default: any free port). */
    public static final String PORT_PROPERTY = "com.evvania.katalon.tutorialContentServer.port";

    /** The setting that the program reads the content server's base URL from. */
    public static final String CONTENT_URL_PROPERTY = "com.evvania.katalon.tutorialContentUrl";

    private HttpServer server;

    public void activate() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.getInteger(PORT_PROPERTY, 0)), 0);
        server.createContext("/", this::handle);
        server.start();
        if (System.getProperty(CONTENT_URL_PROPERTY) == null) {
            System.setProperty(CONTENT_URL_PROPERTY, getUrl() + "/in-app-tutorials");
        }
    }

    public void deactivate() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            InputStream in = path.contains("..") ? null
                    : TutorialContentServer.class.getResourceAsStream("data" + path);
            if (in == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            try (in) {
                byte[] body = in.readAllBytes();
                exchange.getResponseHeaders().set("Content-Type",
                        path.endsWith(".json") ? "application/json; charset=utf-8" : "image/png");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        }
    }
}
