/*
 * Looks up the registered ApplicationStarter service when the platform starts the application and
 * hands start on to it. The instance is kept so that stop reaches the same starter.
 */
package com.evvania.katalon.application;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * The program's application (plugin.xml): runs the {@link ApplicationStarter} that the bundle activator
 * registered.
 */
public class Application implements IApplication {

    private ApplicationStarter starter;

    @Override
    public Object start(IApplicationContext context) throws Exception {
        BundleContext bundleContext = FrameworkUtil.getBundle(Application.class).getBundleContext();
        starter = bundleContext.getService(bundleContext.getServiceReference(ApplicationStarter.class));
        // Whatever the starter returns becomes the application's exit result.
        return starter.start(context);
    }

    @Override
    public void stop() {
        // stop can arrive before start has obtained the starter, so the null check keeps it from
        // failing.
        if (starter != null) {
            starter.stop();
        }
    }
}
