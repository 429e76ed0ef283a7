package com.evvania.katalon.composer.handlers;

import jakarta.inject.Inject;

import org.eclipse.e4.core.services.events.IEventBroker;

/**
 * Reloads the plugins: tells the workspace that its plugins are loaded again.
 */
public class ReloadPluginsHandler {

    public static final String PLUGIN_LOADED_TOPIC = "WORKSPACE/PLUGIN_LOADED";

    @Inject
    private IEventBroker eventBroker;

    public void execute() {
        eventBroker.post(PLUGIN_LOADED_TOPIC, null);
    }
}
