/*
 * Gives tests a discovery service whose online answer is fixed at construction and which logs each
 * address it is asked to check. register publishes it with service ranking 1000, so lookups that
 * take the highest-ranked service get this one while it is registered. unregister must follow
 * register on the same instance. The other methods answer null or false, or do nothing.
 */
package com.evvania.katalon.composer.toolbar;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;

import com.evvania.katalon.discovery.core.model.ServerType;
import com.evvania.katalon.discovery.core.services.IDiscoveryController;

/**
 * A discovery service for tests that says whether the asked addresses are online, registered above the program's
 * while a test runs.
 */
class TestDiscoveryController implements IDiscoveryController {

    private final boolean online;

    /**
     * Addresses in call order, with repeats kept; only the overload that takes an address adds to
     * it.
     */
    final List<String> checkedUrls = new ArrayList<>();

    private ServiceRegistration<IDiscoveryController> registration;

    TestDiscoveryController(boolean online) {
        this.online = online;
    }

    TestDiscoveryController register() {
        BundleContext context = FrameworkUtil.getBundle(TestDiscoveryController.class).getBundleContext();
        Hashtable<String, Object> properties = new Hashtable<>();
        // A service without this property ranks 0, so 1000 puts this one ahead of the program's
        // service.
        properties.put(Constants.SERVICE_RANKING, Integer.valueOf(1000));
        registration = context.registerService(IDiscoveryController.class, this, properties);
        return this;
    }

    void unregister() {
        // Fails when register was never called, and OSGi throws if the same registration is
        // unregistered twice.
        registration.unregister();
    }

    @Override
    public boolean isOnline(String url) {
        checkedUrls.add(url);
        return online;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public String getDiscoveryServerUrl() {
        return null;
    }

    @Override
    public void setDiscoveryServerUrl(String url) {
    }

    @Override
    public void discover() {
    }

    @Override
    public boolean isDiscovered() {
        return false;
    }

    @Override
    public String getServerUrl(ServerType serverType) {
        return null;
    }
}
