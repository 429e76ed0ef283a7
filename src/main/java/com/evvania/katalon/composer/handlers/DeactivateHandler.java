/*
 * Ends the user's session through the workbench context's session controller, then posts the
 * deactivation topic, so listeners hear of it only after the session has ended. One shared
 * instance is created on first use.
 */
package com.evvania.katalon.composer.handlers;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.ui.PlatformUI;

import com.evvania.katalon.session.core.services.ISessionController;

/**
 * Logs out: ends the session, so the program is no longer activated, and tells the program
 * ({@code ACTIVATION/DEACTIVATED}).
 */
public class DeactivateHandler {

    public static final String DEACTIVATED_TOPIC = "ACTIVATION/DEACTIVATED";

    private static DeactivateHandler instance;

    /**
     * Synchronized, so concurrent first calls still build only one instance.
     */
    public static synchronized DeactivateHandler getInstance() {
        if (instance == null) {
            instance = new DeactivateHandler();
        }
        return instance;
    }

    public void execute() {
        IEclipseContext context = PlatformUI.getWorkbench().getService(IEclipseContext.class);
        context.get(ISessionController.class).deactivate();
        context.get(IEventBroker.class).post(DEACTIVATED_TOPIC, null);
    }
}
