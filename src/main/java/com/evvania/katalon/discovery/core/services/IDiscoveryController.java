package com.evvania.katalon.discovery.core.services;

import com.evvania.katalon.discovery.core.model.ServerType;

/**
 * Reaches the discovery (or on-premise licence) server and learns the addresses of the other
 * servers from it.
 */
public interface IDiscoveryController {

    String getDiscoveryServerUrl();

    void setDiscoveryServerUrl(String url);

    /**
     * Whether the discovery server answers.
     */
    boolean isOnline();

    /**
     * Whether the server at the given address answers.
     */
    boolean isOnline(String url);

    /**
     * Asks the discovery server for the server addresses; {@link #isDiscovered()} then says whether
     * it answered with them.
     */
    void discover();

    boolean isDiscovered();

    String getServerUrl(ServerType serverType);
}
