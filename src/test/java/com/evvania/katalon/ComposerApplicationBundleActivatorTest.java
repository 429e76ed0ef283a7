/*
 * Tests the application bundle's activator inside a running OSGi framework. One test checks what
 * the activator has already done at bundle start: the registered starter service, logback's file
 * and console appenders and the shared event bus. The other tests start a new activator in console
 * run mode and check two things: it leaves logging and the event bus alone, and Kerberos is turned
 * on for both HTTP clients only when a readable krb5 configuration exists. The tests change global
 * state (system properties, the logger context, client flags), and the after-each hook restores
 * it.
 */
package com.evvania.katalon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvania.katalon.application.ApplicationStarter;
import com.evvania.katalon.core.application.WorkbenchApplicationStarter;
import com.evvania.katalon.core.auth.JaasSetupService;
import com.evvania.katalon.core.event.EventBusSingleton;
import com.evvania.katalon.core.util.ApplicationRunningMode;
import com.evvania.katalon.core.webservice.common.HttpUtil;
import com.evvania.katalon.logging.LogConfigurator;
import com.evvania.katalon.network.apache.services.ApacheHttpClient;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.security.auth.login.Configuration;

import org.greenrobot.eventbus.EventBus;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.FileAppender;

public class ComposerApplicationBundleActivatorTest {

    /**
     * Taken from the bundle that is already running, so the activator under test shares its
     * framework and services.
     */
    private final BundleContext bundleContext = FrameworkUtil.getBundle(ComposerApplicationBundleActivator.class)
            .getBundleContext();

    /**
     * Clears the properties the tests set. If a test reset the logger context, it reloads
     * logback.xml so that later tests and the rest of the run log to the file again.
     */
    @AfterEach
    public void restore() throws Exception {
        System.clearProperty(ApplicationRunningMode.RUN_MODE_PROPERTY);
        System.clearProperty("java.security.krb5.conf");
        if (rootLogger().getAppender("FILE") == null) {
            LogConfigurator.initialize(LogConfigurator.getConfigFile("logback.xml"), null);
        }
    }

    /**
     * Checks only effects of the activator's start during framework launch; this test starts
     * nothing itself.
     */
    @Test
    public void startOfTheRunningBundleRegistersStarterConfiguresLoggingAndInstallsEventBus() throws Exception {
        assertEquals(Bundle.ACTIVE, bundleContext.getBundle().getState());
        ApplicationStarter starter = bundleContext
                .getService(bundleContext.getServiceReference(ApplicationStarter.class));
        assertInstanceOf(WorkbenchApplicationStarter.class, starter);

        FileAppender<?> file = (FileAppender<?>) rootLogger().getAppender("FILE");
        // Logging one line makes sure the appender has opened its file before the test checks that
        // the file exists.
        LoggerFactory.getLogger(getClass()).info("activator test");
        assertTrue(new File(file.getFile()).isFile());
        ConsoleAppender<?> console = (ConsoleAppender<?>) rootLogger().getAppender("CONSOLE");
        // In a logback pattern, %nopex suppresses exception stack traces, so the console output
        // has no stack traces.
        assertTrue(((PatternLayoutEncoder) console.getEncoder()).getPattern().endsWith("%nopex"));

        assertSame(EventBus.getDefault(), EventBusSingleton.getInstance().getEventBus());
    }

    /**
     * In console run mode the activator must not configure logging or swap the event bus.
     * Resetting the context first removes every appender, so a FILE appender that shows up
     * afterwards can only come from this start.
     */
    @Test
    public void runtimeEngineLeavesLoggingAndEventBusAsTheyAre() throws Exception {
        System.setProperty(ApplicationRunningMode.RUN_MODE_PROPERTY, "console");
        loggerContext().reset();
        EventBus before = EventBusSingleton.getInstance().getEventBus();

        new ComposerApplicationBundleActivator().start(bundleContext);

        assertNull(rootLogger().getAppender("FILE"));
        assertSame(before, EventBusSingleton.getInstance().getEventBus());
    }

    /**
     * Runs the activator twice in console mode: first with a krb5 path that does not exist, then
     * with a real file.
     */
    @Test
    public void kerberosIsSwitchedOnForBothClientsOnlyWithAKerberosConfiguration() throws Exception {
        System.setProperty(ApplicationRunningMode.RUN_MODE_PROPERTY, "console");
        // Both client flags start false, so the final assertion proves this start turned them on
        // and not an earlier test.
        ApacheHttpClient.setKerberosSupported(false);
        HttpUtil.setKerberosSupported(false);
        System.setProperty("java.security.krb5.conf", "/nonexistent/krb5.conf");

        new ComposerApplicationBundleActivator().start(bundleContext);
        assertFalse(JaasSetupService.getInstance().isKerberosSupported());
        assertFalse(ApacheHttpClient.isKerberosSupported() || HttpUtil.isKerberosSupported());

        Path krb5 = Files.createTempFile("krb5", ".conf");
        // A minimal libdefaults section with a default realm is enough for the activator to treat
        // the file as a Kerberos configuration.
        Files.writeString(krb5, "[libdefaults]\n default_realm = EXAMPLE.TEST\n");
        System.setProperty("java.security.krb5.conf", krb5.toString());

        new ComposerApplicationBundleActivator().start(bundleContext);
        assertTrue(ApacheHttpClient.isKerberosSupported() && HttpUtil.isKerberosSupported());
        // The JAAS entry that Java's GSS-API uses to start Kerberos must now name the
        // Krb5LoginModule.
        assertEquals("com.sun.security.auth.module.Krb5LoginModule", Configuration.getConfiguration()
                .getAppConfigurationEntry("com.sun.security.jgss.krb5.initiate")[0].getLoginModuleName());
    }

    /**
     * Under logback, SLF4J's logger factory is the LoggerContext, which the tests reset and query
     * for appenders.
     */
    private static LoggerContext loggerContext() {
        return (LoggerContext) LoggerFactory.getILoggerFactory();
    }

    private static Logger rootLogger() {
        return loggerContext().getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
    }
}
