/*
 * Stand-in for the update server, which cannot be had: a small HTTP server on loopback whose /latest answers
 * {"version": ...}, the version given by the system property com.evvania.katalon.updateServer.latestVersion or else
 * the running bundle's own (so there is no newer one). Started as an OSGi component (OSGI-INF/update-server.xml);
 * when the setting com.evvania.katalon.updateServerUrl is not given, it points that setting at itself.
 */
package com.evvania.katalon.stubs.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.Version;

public class UpdateServer {

    /** System property: the latest version the server tells of. */
    public static final String LATEST_VERSION_PROPERTY = "com.evvania.katalon.updateServer.latestVersion";

    /** The setting that the program reads the update server's URL from. */
    public static final String UPDATE_SERVER_URL_PROPERTY = "com.evvania.katalon.updateServerUrl";

    private HttpServer server;

    public void activate() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        if (System.getProperty(UPDATE_SERVER_URL_PROPERTY) == null) {
            System.setProperty(UPDATE_SERVER_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        }
    }

    public void deactivate() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"/latest".equals(exchange.getRequestURI().getPath())) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            Version version = FrameworkUtil.getBundle(UpdateServer.class).getVersion();
            String latestVersion = System.getProperty(LATEST_VERSION_PROPERTY,
                    version.getMajor() + "." + version.getMinor() + "." + version.getMicro());
            byte[] body = ("{\"version\":\"" + latestVersion + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
