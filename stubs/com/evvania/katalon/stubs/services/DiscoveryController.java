/*
 * Stand-in for the discovery client of the vendor's servers. The discovery server's address comes from
 * the system property below, else it is the loopback stand-in server (VendorServer); the addresses of
 * the other servers come from that server's answer. It reaches only this machine: an address on
 * another host is checked on the discovery server instead.
 */
package com.evvania.katalon.stubs.services;

import com.evvania.katalon.discovery.core.model.ServerType;
import com.evvania.katalon.discovery.core.services.IDiscoveryController;
import com.evvania.katalon.stubs.server.VendorServer;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.EnumMap;
import java.util.Map;

public class DiscoveryController implements IDiscoveryController {

    /** System property: the discovery server's address. */
    public static final String DISCOVERY_URL_PROPERTY = "com.evvania.katalon.discoveryServerUrl";

    private static final Duration TIMEOUT = Duration.ofSeconds(5);

    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

    private volatile String discoveryServerUrl;

    private volatile Map<ServerType, String> serverUrls = Map.of();

    @Override
    public String getDiscoveryServerUrl() {
        if (discoveryServerUrl == null) {
            String configured = System.getProperty(DISCOVERY_URL_PROPERTY);
            discoveryServerUrl = configured != null ? configured : VendorServer.getInstance().getUrl();
        }
        return discoveryServerUrl;
    }

    /**
     * Another server forgets what the last one said.
     */
    @Override
    public void setDiscoveryServerUrl(String url) {
        discoveryServerUrl = url;
        serverUrls = Map.of();
    }

    @Override
    public boolean isOnline() {
        return answers(getDiscoveryServerUrl());
    }

    @Override
    public boolean isOnline(String url) {
        return isOnThisMachine(url) ? answers(url) : isOnline();
    }

    @Override
    public void discover() {
        Map<ServerType, String> discovered = new EnumMap<>(ServerType.class);
        try {
            HttpResponse<String> response = httpClient.send(
                    HttpRequest.newBuilder(URI.create(getDiscoveryServerUrl() + "/api/discovery")).timeout(TIMEOUT)
                            .build(),
                    HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() == 200) {
                Map<String, String> answer = new Gson().fromJson(response.body(),
                        new TypeToken<Map<String, String>>() {
                        }.getType());
                for (ServerType serverType : ServerType.values()) {
                    if (answer != null && answer.get(serverType.name()) != null) {
                        discovered.put(serverType, answer.get(serverType.name()));
                    }
                }
            }
        } catch (IOException | IllegalArgumentException | JsonParseException e) {
            // not discovered
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        serverUrls = discovered;
    }

    @Override
    public boolean isDiscovered() {
        return !serverUrls.isEmpty();
    }

    /**
     * The discovered address, else the discovery server's.
     */
    @Override
    public String getServerUrl(ServerType serverType) {
        return serverUrls.getOrDefault(serverType, getDiscoveryServerUrl());
    }

    private boolean answers(String url) {
        try {
            httpClient.send(HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT).build(),
                    HttpResponse.BodyHandlers.discarding());
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private static boolean isOnThisMachine(String url) {
        try {
            String host = URI.create(url).getHost();
            if (host == null) {
                return false;
            }
            // only a literal address is resolved, so no name is ever looked up
            return host.equalsIgnoreCase("localhost")
                    || (host.matches("[0-9.]+|\\[[0-9a-fA-F:.]+\\]") && InetAddress.getByName(host).isLoopbackAddress());
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }
}
