/*
 * Hands out one eagerly created instance whose getter looks up the workbench's event broker on
 * every call, so it needs a started workbench and caches nothing.
 */
package com.evvania.katalon.composer.components.event;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.ui.PlatformUI;

/**
 * The workbench's event broker.
 */
public class EventBrokerSingleton {
    private static final EventBrokerSingleton INSTANCE = new EventBrokerSingleton();

    private EventBrokerSingleton() {
    }

    public static EventBrokerSingleton getInstance() {
        return INSTANCE;
    }

    public IEventBroker getEventBroker() {
        return PlatformUI.getWorkbench().getService(IEventBroker.class);
    }
}
