/*
 * An Equinox application that finds every top-level *Test class in its host bundle and attached
 * fragments, optionally narrows them by the test system property, and runs them with the Jupiter
 * engine. By default the tests run in the UI thread once a workbench has started, and the
 * workbench is closed when they end. With test.headless they run directly. The exit code is 0 on
 * success, 1 on failures or when no test was found, and 2 when the runner itself throws.
 */
package com.evvania.katalon.tests;

import java.io.PrintWriter;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.junit.jupiter.engine.JupiterTestEngine;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.launcher.Launcher;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.launcher.core.LauncherConfig;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.launcher.listeners.TestExecutionSummary;
import org.junit.platform.reporting.legacy.xml.LegacyXmlReportGeneratingListener;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

import com.evvania.katalon.core.application.WorkbenchApplicationStarter;

/**
 * Equinox application "com.evvania.katalon.testrunner": runs every *Test class of this fragment with JUnit 5 inside the
 * OSGi framework. By default it first starts the workbench (compatibility layer, the program's Application.e4xmi) and runs
 * the tests in the UI thread, like Tycho's UI harness; -Dtest.headless=true runs them without a workbench.
 */
public class OsgiJUnitRunner implements IApplication {

    @Override
    public Object start(IApplicationContext context) {
        try {
            return runAll();
        } catch (Throwable t) { // any error must end the JVM with a non-zero code, not hang the build
            t.printStackTrace();
            // Code 2 tells a crash of the runner apart from failing tests, which return 1.
            return Integer.valueOf(2);
        }
    }

    private Object runAll() throws Exception {
        Bundle host = FrameworkUtil.getBundle(OsgiJUnitRunner.class); // the host bundle: fragment classes live in its loader
        List<Class<?>> classes = new ArrayList<>();
        // Searches the whole bundle recursively. findEntries returns null when nothing matches,
        // hence the null check.
        Enumeration<URL> entries = host.findEntries("/", "*Test.class", true);
        while (entries != null && entries.hasMoreElements()) {
            String path = entries.nextElement().getPath();
            // Turns an entry path into a class name, e.g. "/com/x/FooTest.class" becomes
            // "com.x.FooTest". Names containing '$' are nested classes and are skipped.
            String name = path.substring(1, path.length() - ".class".length()).replace('/', '.');
            if (!name.contains("$")) {
                classes.add(host.loadClass(name));
            }
        }
        String filter = System.getProperty("test");
        if (filter != null && !filter.isBlank()) {
            // The filter matches whole simple names, with '*' as a wildcard, e.g. -Dtest=Tour*
            // keeps TourCommandsTest and drops TutorialPartTest. Other characters are read as
            // regex.
            classes.removeIf(c -> !c.getSimpleName().matches(filter.replace("*", ".*")));
        }
        // A one-element array, so the lambda can hand the failure count back.
        long[] failed = { 0 };
        Runnable runTests = () -> failed[0] = runJUnit(classes);

        if (Boolean.getBoolean("test.headless")) {
            runTests.run();
        } else {
            Display display = PlatformUI.createDisplay();
            try {
                PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
                    @Override
                    public String getInitialWindowPerspectiveId() {
                        return WorkbenchApplicationStarter.PERSPECTIVE_ID;
                    }

                    @Override
                    public void postStartup() {
                        // asyncExec runs the tests after startup has finished. finally closes the
                        // workbench even when the tests throw, so createAndRunWorkbench returns.
                        display.asyncExec(() -> {
                            try {
                                runTests.run();
                            } finally {
                                PlatformUI.getWorkbench().close();
                            }
                        });
                    }
                });
            } finally {
                display.dispose();
            }
        }
        return failed[0] == 0 ? Integer.valueOf(0) : Integer.valueOf(1);
    }

    private static long runJUnit(List<Class<?>> classes) {
        Launcher launcher = LauncherFactory.create(LauncherConfig.builder()
                .enableTestEngineAutoRegistration(false) // ServiceLoader cannot see other bundles' META-INF/services
                .enableLauncherSessionListenerAutoRegistration(false)
                .enableLauncherDiscoveryListenerAutoRegistration(false)
                .enablePostDiscoveryFilterAutoRegistration(false)
                .enableTestExecutionListenerAutoRegistration(false)
                .addTestEngines(new JupiterTestEngine())
                .build());
        SummaryGeneratingListener summary = new SummaryGeneratingListener();
        PrintWriter out = new PrintWriter(System.out, true);
        LegacyXmlReportGeneratingListener xml = new LegacyXmlReportGeneratingListener(
                Paths.get(System.getProperty("test.reportsDir", "target/surefire-reports")), out);
        TestExecutionListener progress = new TestExecutionListener() {
            @Override
            public void executionFinished(TestIdentifier id, TestExecutionResult result) {
                if (id.isTest()) {
                    out.println("[" + result.getStatus() + "] " + id.getDisplayName() + " " + id.getUniqueId());
                    result.getThrowable().ifPresent(t -> t.printStackTrace(out));
                }
            }
        };
        launcher.execute(LauncherDiscoveryRequestBuilder.request()
                .selectors(classes.stream().map(DiscoverySelectors::selectClass).toList()).build(),
                summary, xml, progress);
        TestExecutionSummary s = summary.getSummary();
        s.printTo(out);
        long failedCount = s.getTotalFailureCount();
        // Errors is always printed as 0 because every failure is counted under Failures. Skipped
        // includes aborted tests.
        out.printf("Tests run: %d, Failures: %d, Errors: 0, Skipped: %d%n", s.getTestsFoundCount(), failedCount,
                s.getTestsSkippedCount() + s.getTestsAbortedCount());
        out.printf("%d passed, %d failed%n", s.getTestsSucceededCount(), failedCount);
        // Zero tests found counts as a failure, so a filter that matches nothing does not pass.
        return failedCount + (s.getTestsFoundCount() == 0 ? 1 : 0);
    }

    @Override
    public void stop() {
    }
}
