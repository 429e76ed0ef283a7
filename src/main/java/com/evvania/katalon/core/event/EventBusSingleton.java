package com.evvania.katalon.core.event;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds the event bus the program posts its in-process events to.
 */
public class EventBusSingleton {

    private static final EventBusSingleton INSTANCE = new EventBusSingleton();

    private EventBus eventBus;

    public static EventBusSingleton getInstance() {
        return INSTANCE;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
    }
}
