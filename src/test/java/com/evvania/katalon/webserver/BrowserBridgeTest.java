/*
 * Loads the quick start page into an SWT browser built with the default browser configuration. It
 * waits until the page's script has filled its elements from Java: version, build number, tour
 * type from the query and license. It then clicks the got-it button and waits for a tracking line
 * naming got-it in the recording file.
 */
package com.evvania.katalon.webserver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.util.List;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.evvania.katalon.application.utils.ApplicationInfo;
import com.evvania.katalon.application.utils.VersionUtil;
import com.evvania.katalon.composer.components.util.ComponentBuilder;
import com.evvania.katalon.tests.Ui;
import com.katalon.tracking.service.RecordingTrackingService;

public class BrowserBridgeTest {
    /**
     * A new shell on the UI thread's display for each test instance; close disposes it after each
     * test, and the browser with it.
     */
    private final Shell shell = new Shell(Display.getCurrent());

    @AfterEach
    public void close() {
        shell.dispose();
    }

    private static String text(Browser browser, String id) {
        // The script returns an empty string when the element is missing, so the polls below can
        // run before the page has loaded.
        return String.valueOf(browser.evaluate("var e = document.getElementById('" + id + "'); return e ? e.textContent : '';"));
    }

    @Test
    public void quickStartPageCallsJavaThroughTheDefaultBrowserConfig() throws Exception {
        shell.setLayout(new FillLayout());
        shell.setSize(800, 600);
        Browser browser = (Browser) ComponentBuilder.browser(shell)
                .url(WebViewController.getInstance().getPage("QuickStartPage.html?tour_type=WEB_TESTING&completed_tours="))
                .defaultBrowserConfig()
                .fill()
                .build();
        shell.open();

        // The page fills these elements only after it has loaded and called Java, so the test
        // polls before asserting.
        Ui.waitUntil(() -> !text(browser, "build").isEmpty());
        assertEquals(ApplicationInfo.versionNo(), text(browser, "version"));
        assertEquals(String.valueOf(VersionUtil.getCurrentVersion().getBuildNumber()), text(browser, "build"));
        assertEquals("WEB_TESTING", text(browser, "tourType"));
        Ui.waitUntil(() -> !text(browser, "license").isEmpty());
        // With no activated session the page shows none as the license.
        assertEquals("none", text(browser, "license"));

        browser.execute("document.getElementById('gotIt').click();");
        // Polls the record file until the click's tracking line has been written.
        Ui.waitUntil(() -> lastTrackedEvent().contains("\"got-it\""));
    }

    private static String lastTrackedEvent() {
        try {
            // Any read error, such as a file that does not exist yet, gives an empty string. The
            // poll then keeps going instead of ending with an exception.
            List<String> lines = Files.readAllLines(RecordingTrackingService.getRecordFile());
            return lines.isEmpty() ? "" : lines.get(lines.size() - 1);
        } catch (Exception e) {
            return "";
        }
    }
}
