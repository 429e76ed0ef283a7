/*
 * Resolves the TestOps server address and opens it in the system's browser. getTestOpsUrl prefers
 * the open project's integration settings and falls back to the discovery controller; the API keys
 * handler also uses it to build its page address.
 */
package com.evvania.katalon.composer.handlers;

import java.util.Optional;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.swt.program.Program;
import org.eclipse.ui.PlatformUI;

import com.evvania.katalon.composer.testops.service.AnalyticsSettingStore;
import com.evvania.katalon.discovery.core.model.ServerType;
import com.evvania.katalon.discovery.core.services.IDiscoveryController;
import com.evvania.katalon.testops.services.TrueUrlBuilder;
import com.evvania.katalon.testops.services.TrueUrlBuilderFactory;

/**
 * Opens the TestOps dashboard in the system's browser.
 */
public class ViewDashboardHandler {

    public void execute() {
        getTestOpsUrl().ifPresent(Program::launch);
    }

    /**
     * The TestOps server of the open project's integration, else the one the discovery server names.
     */
    static Optional<String> getTestOpsUrl() {
        Optional<String> projectServer = getProjectUrlBuilder().flatMap(TrueUrlBuilder::getBaseUrl);
        // A project address wins even when the discovery server names a different one.
        if (projectServer.isPresent()) {
            return projectServer;
        }
        IEclipseContext context = PlatformUI.getWorkbench().getService(IEclipseContext.class);
        IDiscoveryController discoveryController = context.get(IDiscoveryController.class);
        // Without a discovery controller in the context, or when it has no TestOps address, the
        // result is empty and execute opens nothing.
        return Optional.ofNullable(discoveryController != null
                ? discoveryController.getServerUrl(ServerType.TESTOPS) : null);
    }

    static Optional<TrueUrlBuilder> getProjectUrlBuilder() {
        // A null store yields an empty Optional, which sends getTestOpsUrl to the discovery
        // fallback.
        AnalyticsSettingStore store = AnalyticsSettingStore.getStore();
        return store != null ? Optional.of(TrueUrlBuilderFactory.from(store)) : Optional.empty();
    }
}
