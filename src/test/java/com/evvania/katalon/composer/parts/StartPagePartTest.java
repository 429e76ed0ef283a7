/*
 * Checks the start page part in the editor stack: with no session it has no welcome banner, and
 * once a session is activated and the part is rebuilt, the banner shows that licence's texts and
 * the embedded browser exposes its page script and reloads on an event. Each test keeps the
 * session it opens in a field, so the after-each step can close it and rebuild the page for the
 * next test. rerender is the shared step that makes the part recreate its widgets, so it must run
 * after every session change and before any widget is searched.
 */
package com.evvania.katalon.composer.parts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvania.katalon.application.utils.ApplicationInfo;
import com.evvania.katalon.composer.components.util.ComponentFinder;
import com.evvania.katalon.composer.helpers.KatalonPartHelper;
import com.evvania.katalon.composer.helpers.PartHelper;
import com.evvania.katalon.session.core.model.License;
import com.evvania.katalon.session.core.model.LicenseType;
import com.evvania.katalon.tests.ActivatedSession;
import com.evvania.katalon.tests.Ui;

import java.util.concurrent.TimeUnit;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class StartPagePartTest {

    private ActivatedSession session;

    @BeforeEach
    public void activate() {
        // Runs before each test so that the part and the workbench services are looked up while
        // the main window is the active one.
        Ui.activateMainWindow();
    }

    @AfterEach
    public void cleanUp() {
        // The field stays null when a test fails before it opens a session, and JUnit gives each
        // test a new instance, so the close is skipped then.
        if (session != null) {
            session.close();
        }
        // Rebuilds the page after the session closes, so no banner from this test's licence is
        // left for the next one.
        rerender();
    }

    @Test
    public void startPageShowsTheLicenceBannerAboveTheStartPageWithItsBrowserFunctions() {
        MPart startPage = KatalonPartHelper.getStartPage();
        assertSame(KatalonPartHelper.getEditorPartStack(), startPage.getParent());
        // This check only holds because cleanUp rebuilds the page after each session closes.
        assertNull(ComponentFinder.findByType((Composite) startPage.getWidget(), WelcomeTopPart.class));

        // The page does not pick up the new licence until rerender rebuilds it below.
        session = new ActivatedSession(LicenseType.ENTERPRISE, false);
        Composite page = rerender();
        WelcomeTopPart banner = ComponentFinder.findByType(page, WelcomeTopPart.class);
        assertNotNull(ComponentFinder.findByTypeAndText(banner, Label.class, "Welcome to Enterprise Edition"));
        assertNotNull(ComponentFinder.findByText(banner, "Version " + ApplicationInfo.versionNo()));
        assertNotNull(ComponentFinder.findByText(banner, "Help Center"));
        // An enterprise licence shows no upgrade link, while the trial test below expects exactly
        // one.
        assertNull(ComponentFinder.findByText(banner, "Upgrade now"));

        Browser browser = ComponentFinder.findByType(page, Browser.class);
        // The double negation turns an undefined property into false, so evaluate returns a
        // Boolean rather than null; Boolean.TRUE.equals also tolerates null while the page is
        // still loading.
        Ui.waitUntil(() -> Boolean.TRUE.equals(browser.evaluate(
                "return !!(window.startPageView && window.startPageView.fetchKSVersion && window.startPageView.trackEvent);")));
        assertTrue(browser.getUrl().endsWith("/" + StartPagePart.START_PAGE));

        // A reload replaces the window object, so this flag vanishing proves the page really
        // reloaded rather than just received the event.
        browser.execute("window.beforeReload = true;");
        // send delivers the event synchronously, but the browser reloads asynchronously, hence the
        // wait that follows.
        PlatformUI.getWorkbench().getService(IEventBroker.class).send("START_PAGE/RELOAD", null);
        Ui.waitUntil(() -> Boolean.FALSE.equals(browser.evaluate("return !!window.beforeReload;")));
    }

    @Test
    public void trialBannerCountsTheDaysLeftOfAnOfflineLicence() {
        // the licence's date has no time of day: 10 days and 12 hours ahead leave 9 or 10 whole days
        long inTenDays = System.currentTimeMillis() / 1000 + TimeUnit.DAYS.toSeconds(10) + TimeUnit.HOURS.toSeconds(12);
        session = new ActivatedSession(new License(LicenseType.TRIAL, null, null, true, inTenDays));
        WelcomeTopPart banner = ComponentFinder.findByType(rerender(), WelcomeTopPart.class);
        // The slashes make the finder treat the text as a regular expression, which accepts either
        // whole-day count from the comment above.
        assertNotNull(ComponentFinder.findByText(banner, "/Your trial ends in (9|10) days\\./"));
        // Exactly one match, so the upgrade link is neither missing nor shown twice for a trial
        // licence.
        assertEquals(1, ComponentFinder.findAllByText(banner, "Upgrade now").size());
    }

    /**
     * Hiding and then showing the part makes it build fresh widgets from the current session; it
     * returns the new widget, which the callers search as a Composite.
     */
    private static Composite rerender() {
        MPart startPage = KatalonPartHelper.getStartPage();
        PartHelper.hidePart(startPage);
        PartHelper.showPart(startPage);
        return (Composite) startPage.getWidget();
    }
}
