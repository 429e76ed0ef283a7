/*
 * Opens the quick-start tour overview as a full-screen web view over the main shell. Every execute
 * overload funnels into the three-argument form, which closes any overview shell still open,
 * starts the embedded web server, and builds a query string from the current, previous and next
 * tour names plus the user's URI-encoded completed tours. The overview page is then loaded with
 * that query.
 */
package com.evvania.katalon.composer.handlers;

import com.evvania.katalon.application.helper.UserProfileHelper;
import com.evvania.katalon.application.userprofile.UserProfile;
import com.evvania.katalon.composer.components.impl.overlay.FullScreenWebView;
import com.evvania.katalon.composer.components.util.ComponentFinder;
import com.evvania.katalon.composer.components.util.ControlUtil;
import com.evvania.katalon.composer.components.util.ShellManager;
import com.evvania.katalon.composer.tour.QuickStartTourType;
import com.evvania.katalon.core.util.EncodingUtil;
import com.evvania.katalon.webserver.WebViewController;

import java.text.MessageFormat;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.widgets.Shell;

public class OpenQuickStartOverviewHandler {
    
    @Execute
    public void execute() {
        // With no tour, every tour name in the query becomes an empty string.
        execute(null);
    }

    @Execute
    public void execute(QuickStartTourType tourType) {
        // The given tour is passed again as the next tour, and no previous tour is passed.
        execute(tourType, null, tourType);
    }

    @Execute
    public void execute(QuickStartTourType tourType, QuickStartTourType nextTour) {
        // The current tour doubles as the previous tour, so a BDD tour here adds
        // ignore_congratulation to the query.
        execute(tourType, tourType, nextTour);
    }

    @Execute
    public void execute(QuickStartTourType tourType, QuickStartTourType prevTour, QuickStartTourType nextTour) {
        openStartTourForTheFirstTime(tourType, prevTour, nextTour);
    }

    private void openStartTourForTheFirstTime(QuickStartTourType tourType, QuickStartTourType prevTour,
            QuickStartTourType nextTour) {
        // Only one overview shell is kept: one found under this name and not yet disposed is
        // closed before a new view opens.
        Shell quickStartOverviewShell = ComponentFinder.findShell("QuickStartTourOverview");
        if (!ControlUtil.isDisposed(quickStartOverviewShell)) {
            quickStartOverviewShell.dispose();
        }

        // The page URL comes from the web view controller, so its server must be running before
        // getPage is called.
        WebViewController.getInstance().ensureStarted();

        /*
         * The overview page knows "BDD_TESTING_FEATURE_FILE" only, so convert "QuickStartTourType.BDD_TESTING" to
         * "QuickStartTourType.BDD_TESTING_FEATURE_FILE"
         */
        if (nextTour == QuickStartTourType.BDD_TESTING) {
            nextTour = QuickStartTourType.BDD_TESTING_FEATURE_FILE;
        }

        // Null tours become empty strings; execute(null) yields
        // "tour_type=&next_tour=&prev_tour=&completed_tours=..." followed by the encoded tours.
        String tourTypeName = tourType != null ? tourType.name() : "";
        String nextTourName = nextTour != null ? nextTour.name() : "";
        String prevTourName = prevTour != null ? prevTour.name() : "";
        UserProfile curProfile = UserProfileHelper.getCurrentProfile();
        // Only the completed tours are URI-encoded; tour names are enum names and are inserted as
        // they are.
        String completedTours = EncodingUtil.encodeURIComponent(curProfile.getCompletedTours());
        String query = null;

        /*
         * Pass "ignore_congratulation" when `prevTour` is one of the BDD tours
         */
        if (prevTour == QuickStartTourType.BDD_TESTING_STEP_DEFINITION
                || prevTour == QuickStartTourType.BDD_TESTING_FEATURE_FILE) {
                // MessageFormat renders the boolean as "true", so with prevTour
                // BDD_TESTING_FEATURE_FILE the query ends in "&ignore_congratulation=true".
                query = MessageFormat.format(
                        "tour_type={0}&next_tour={1}&prev_tour={2}&completed_tours={3}&ignore_congratulation={4}",
                        tourTypeName, nextTourName, prevTourName, completedTours, true);
        } else {
            query = MessageFormat.format("tour_type={0}&next_tour={1}&prev_tour={2}&completed_tours={3}", tourTypeName,
                    nextTourName, prevTourName, completedTours);
        }

        String url = WebViewController.getInstance().getPage("QuickStartOverviewPage.html?" + query);
        FullScreenWebView quickStartTour = new FullScreenWebView(ShellManager.getMainShell(), url);
        quickStartTour.open();
    }
}
