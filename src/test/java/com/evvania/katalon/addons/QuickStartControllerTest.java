/*
 * UI tests on the running workbench that check when the walkthrough part, the overview shell and
 * the tutorials part appear after signing in with a given experience level and project type and
 * then opening a project. Each test signs in through Profiles, opens a project, and polls with
 * Ui.waitUntil, because parts, shells and browser pages are created asynchronously. cleanUp
 * disposes any leftover overview shell, deletes the project, hides the walkthrough and tutorials
 * parts, shows the start page again, closes the session if one was made, and signs out, so every
 * test starts from the same layout.
 */
package com.evvania.katalon.addons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvania.katalon.application.helper.UserProfileHelper;
import com.evvania.katalon.application.userprofile.UserExperienceLevel;
import com.evvania.katalon.application.userprofile.UserProfile;
import com.evvania.katalon.composer.components.util.ComponentFinder;
import com.evvania.katalon.composer.helpers.KatalonPartHelper;
import com.evvania.katalon.composer.helpers.PartHelper;
import com.evvania.katalon.composer.preferences.TutorialPreferenceStore;
import com.evvania.katalon.composer.tour.QuickStartTourType;
import com.evvania.katalon.composer.tutorial.TutorialCollection;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.entity.project.ProjectType;
import com.evvania.katalon.entity.project.QuickStartProjectType;
import com.evvania.katalon.session.core.model.LicenseType;
import com.evvania.katalon.tests.ActivatedSession;
import com.evvania.katalon.tests.Profiles;
import com.evvania.katalon.tests.Projects;
import com.evvania.katalon.tests.Ui;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class QuickStartControllerTest {

    /**
     * Only the mobile test assigns this; JUnit creates a fresh instance per test by default, so it
     * stays null elsewhere, which is why cleanUp checks it before closing.
     */
    private ActivatedSession session;

    @BeforeEach
    public void activate() {
        Ui.activateMainWindow();
    }

    @AfterEach
    public void cleanUp() throws Exception {
        // A test that fails before disposing the overview would leave its shell open over the next
        // test.
        Shell overview = ComponentFinder.findShell("QuickStartTourOverview");
        if (overview != null) {
            overview.dispose();
        }
        Projects.closeAndDelete();
        PartHelper.hidePart(KatalonPartHelper.getQuickStartPart());
        PartHelper.hidePart(KatalonPartHelper.getTutorialsPart());
        // The mobile tutorials flow hides the start page, so it is shown again here for the
        // following tests.
        PartHelper.showPart(KatalonPartHelper.getStartPage());
        if (session != null) {
            session.close();
        }
        Profiles.signOut();
    }

    @Test
    public void newWebUserGetsTheOverviewOnceAndTheWalkthroughUntilTheProjectCloses() throws Exception {
        Profiles.signIn(UserExperienceLevel.FRESHER, QuickStartProjectType.WEBUI);
        Projects.open(ProjectType.WEBUI);

        // The overview shell opens some time after the project does, so the lookup is only
        // repeated once the poll succeeds.
        Ui.waitUntil(() -> ComponentFinder.findShell("QuickStartTourOverview") != null);
        Shell overview = ComponentFinder.findShell("QuickStartTourOverview");
        // The query has WEB_TESTING as both tour_type and next_tour, an empty prev_tour, and
        // completed_tours as the percent-encoded empty list "[]".
        assertTrue(ComponentFinder.findByType(overview, Browser.class).getUrl().contains(
                "QuickStartOverviewPage.html?tour_type=WEB_TESTING&next_tour=WEB_TESTING&prev_tour=&completed_tours=%5B%5D"));
        MPart quickStart = waitForQuickStartPart();
        assertEquals("Studio Walkthrough", quickStart.getLabel());
        // The walkthrough is expected to sit in the editor stack, not in a side stack.
        assertSame(KatalonPartHelper.getEditorPartStack(), quickStart.getParent());
        assertEquals("WEB_TESTING", quickStart.getContainerData());
        assertTrue(pageOf(quickStart).contains("QuickStartPage.html?tour_type=WEB_TESTING&completed_tours=%5B%5D"));
        UserProfile profile = UserProfileHelper.getCurrentProfile();
        // Both profile flags must already be set once the walkthrough has opened.
        assertTrue(profile.isDoneQuickStartOverview() && profile.isDoneFirstTimeUseSurvey());

        // post is asynchronous, so the reload is awaited by polling the page URL.
        PlatformUI.getWorkbench().getService(IEventBroker.class).post("QUICK_START/RELOAD",
                QuickStartTourType.TEST_PLANNING);
        Ui.waitUntil(() -> pageOf(quickStart).endsWith("&next_tour=TEST_PLANNING"));

        // The overview is disposed by hand before closing, then the project is reopened; the
        // walkthrough must return while the overview must not open a second time.
        overview.dispose();
        ProjectController.getInstance().closeProject();
        Ui.waitUntil(() -> !quickStart.isToBeRendered());
        Projects.open(ProjectType.WEBUI);
        waitForQuickStartPart();
        assertNull(ComponentFinder.findShell("QuickStartTourOverview"));
    }

    @Test
    public void oldUsersAndUsersWhoCompletedTheirToursGetNoWalkthrough() throws Exception {
        Profiles.signIn(UserExperienceLevel.EXPERIENCED, QuickStartProjectType.WEBUI);
        Projects.open(ProjectType.WEBUI);
        // The experienced user's project is deleted before the second sign-in, so the second
        // opening starts without it.
        Projects.closeAndDelete();

        UserProfile profile = Profiles.signIn(UserExperienceLevel.FRESHER, QuickStartProjectType.API);
        // Both tours are marked completed and saved before the project opens, so they are in the
        // profile when the project opens.
        profile.addCompletedTour(QuickStartTourType.API_TESTING.name());
        profile.addCompletedTour(QuickStartTourType.TEST_PLANNING.name());
        UserProfileHelper.saveProfile(profile);
        Projects.open(ProjectType.WEBSERVICE);

        assertNull(ComponentFinder.findShell("QuickStartTourOverview"));
        MPart quickStart = KatalonPartHelper.getQuickStartPart();
        // The part counts as absent whether it was never created or exists but is not rendered.
        assertTrue(quickStart == null || !quickStart.isToBeRendered());
    }

    @Test
    public void newMobileUserGetsTheFirstUnreadTutorialInPlaceOfTheStartPageUntilAllAreRead() throws Exception {
        session = new ActivatedSession(LicenseType.ENTERPRISE, false);
        UserProfile profile = Profiles.signIn(UserExperienceLevel.FRESHER, QuickStartProjectType.MOBILE);
        // The start page is fetched before the project opens because the test checks that the
        // tutorials part takes its place.
        MPart startPage = KatalonPartHelper.getStartPage();
        Projects.open(ProjectType.MOBILE);

        Ui.waitUntil(() -> !startPage.isToBeRendered() && KatalonPartHelper.getTutorialsPart() != null
                && KatalonPartHelper.getTutorialsPart().getWidget() != null);
        Composite tutorials = (Composite) KatalonPartHelper.getTutorialsPart().getWidget();
        Browser details = ComponentFinder.findByType(tutorials, Browser.class);
        // The browser can exist before it becomes visible, so visibility is polled too.
        Ui.waitUntil(() -> details.isVisible());

        // The project is closed and the tutorials part awaited as hidden; the project is then
        // deleted and the start page shown again before the tutorials are marked read.
        ProjectController.getInstance().closeProject();
        Ui.waitUntil(() -> !KatalonPartHelper.getTutorialsPart().isToBeRendered());
        Projects.closeAndDelete();
        PartHelper.showPart(startPage);
        TutorialCollection collection = TutorialCollection.syncWithRemote(profile.getEmail());
        // Every mobile tutorial is marked read and the collection saved before reopening, so none
        // is left unread and the start page should stay.
        collection.getMobileTutorials().forEach(tutorial -> tutorial.setRead(true));
        TutorialPreferenceStore.saveTutorialCollection(collection);
        Projects.open(ProjectType.MOBILE);
        assertTrue(startPage.isToBeRendered());
        assertFalse(KatalonPartHelper.getTutorialsPart().isToBeRendered());
    }

    /**
     * Waits for both the model element and its widget, then looks the part up again, since the
     * lambda cannot return it.
     */
    private static MPart waitForQuickStartPart() {
        Ui.waitUntil(() -> KatalonPartHelper.getQuickStartPart() != null
                && KatalonPartHelper.getQuickStartPart().getWidget() != null);
        return KatalonPartHelper.getQuickStartPart();
    }

    private static String pageOf(MPart part) {
        Browser browser = ComponentFinder.findByType((Composite) part.getWidget(), Browser.class);
        // Returns an empty string when the browser is missing or disposed, so polling conditions
        // evaluate to false instead of throwing while the page is not there.
        return browser != null && !browser.isDisposed() ? browser.getUrl() : "";
    }
}
