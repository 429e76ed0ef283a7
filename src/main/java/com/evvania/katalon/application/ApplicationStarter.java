package com.evvania.katalon.application;

import org.eclipse.equinox.app.IApplication;

/**
 * Starts the program's user interface. The bundle activator registers one as an OSGi service and the
 * program's application hands its start and stop on to it.
 */
public interface ApplicationStarter extends IApplication {
}
