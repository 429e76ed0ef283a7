/*
 * Prepares the application when this OSGi bundle starts: logging, Kerberos support, an injected
 * ApplicationStarter service and, in GUI mode, the default event bus. The start steps run in a
 * fixed order, and stop does nothing.
 */
package com.evvania.katalon;

import com.evvania.katalon.application.ApplicationStarter;
import com.evvania.katalon.application.utils.ProcessUtil;
import com.evvania.katalon.core.application.WorkbenchApplicationStarter;
import com.evvania.katalon.core.auth.JaasSetupService;
import com.evvania.katalon.core.event.EventBusSingleton;
import com.evvania.katalon.core.model.RunningMode;
import com.evvania.katalon.core.util.ApplicationRunningMode;
import com.evvania.katalon.core.webservice.common.HttpUtil;
import com.evvania.katalon.logging.LogConfigurator;
import com.evvania.katalon.network.apache.services.ApacheHttpClient;

import java.io.File;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.greenrobot.eventbus.EventBus;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class ComposerApplicationBundleActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) throws Exception {
        // Logging is configured from logback.xml only when ProcessUtil.isKRE() returns false;
        // otherwise the logging setup is left untouched.
        if (!ProcessUtil.isKRE()) {
            File logConfigFile = LogConfigurator.getConfigFile("logback.xml");
            LogConfigurator.initialize(logConfigFile, null);
            LogConfigurator.muteNonKsStderr();
            LogConfigurator.muteStackTraceInConsole();
        }

        JaasSetupService.getInstance().enableKerberosIfSupported();
        // Kerberos is enabled first and then checked, so both HTTP clients are switched to
        // Kerberos only when enabling left it supported.
        if (JaasSetupService.getInstance().isKerberosSupported()) {
            ApacheHttpClient.setKerberosSupported(true);
            HttpUtil.setKerberosSupported(true);
        }

        IEclipseContext eclipseContext = EclipseContextFactory.getServiceContext(context);
        // ContextInjectionFactory builds the starter and injects its dependencies from the
        // bundle's service context.
        ApplicationStarter applicationStarter = ContextInjectionFactory.make(WorkbenchApplicationStarter.class,
                eclipseContext);
        // The starter is published under the ApplicationStarter interface with no properties, so
        // other bundles can look it up by that type.
        context.registerService(ApplicationStarter.class, applicationStarter, null);

        if (ApplicationRunningMode.get() == RunningMode.GUI) {
            // installDefaultEventBus makes the built bus the EventBus default, and the same
            // instance is handed to the singleton; this happens only in GUI mode.
            EventBusSingleton.getInstance().setEventBus(EventBus.builder().installDefaultEventBus());
        }
    }

    /**
     * Services registered through the BundleContext are unregistered by the framework when the
     * bundle stops, so nothing is undone here.
     */
    @Override
    public void stop(BundleContext context) throws Exception {

    }
}
