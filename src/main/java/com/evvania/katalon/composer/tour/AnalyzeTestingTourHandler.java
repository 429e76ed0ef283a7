/*
 * Runs the Analyze Test Activities tour on the UI thread. It starts the quick integration when it
 * isn't enabled and opens the project overview page in the system browser when a team and project
 * are selected. It also registers how the tour's end is handled. Whether a team and project were
 * set is read once, before the tour starts, and that flag decides whether completion is recorded
 * and the quick-start overview reopened.
 */
package com.evvania.katalon.composer.tour;

import com.evvania.katalon.addons.QuickStartController;
import com.evvania.katalon.application.helper.UserProfileHelper;
import com.evvania.katalon.application.userprofile.UserProfile;
import com.evvania.katalon.composer.components.services.UISynchronizeService;
import com.evvania.katalon.composer.components.util.ShellManager;
import com.evvania.katalon.composer.components.util.UITimeUtil;
import com.evvania.katalon.composer.handlers.OpenQuickStartOverviewHandler;
import com.evvania.katalon.composer.testops.service.AnalyticsSettingStore;
import com.evvania.katalon.discovery.core.model.ServerType;
import com.evvania.katalon.discovery.core.services.IDiscoveryController;
import com.evvania.katalon.feature.TestOpsConfiguration;
import com.evvania.katalon.tracking.service.Trackings;
import com.evvania.katalon.util.TourEventBroker;

import jakarta.inject.Inject;

import java.text.MessageFormat;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Shell;

public class AnalyzeTestingTourHandler {
    @Inject
    private IDiscoveryController discoveryController;

    @Inject
    private TestOpsConfiguration testOpsConfiguration;

    @Execute
    public void execute() {
        UISynchronizeService.asyncExec(() -> {
            KatalonTour tour = new KatalonTour(QuickStartTourType.ANALYZE_TEST_ACTIVITIES);

            // Start the TestOps integration if needed, then open the project overview when team and project are set
            AnalyticsSettingStore store = AnalyticsSettingStore.getStore();
            if (!store.isIntegrationEnabled()) {
                testOpsConfiguration.testOpsQuickIntegration(null);
            }

            // Captured once here and read later by the end handler, so a team or project picked
            // during the tour doesn't change what the end handler does.
            boolean teamAndProjectNotNull = (store.getTeam() != null && store.getProject() != null);

            if (teamAndProjectNotNull) {
                // Example: server URL S, team id 12 and project id 34 give
                // S/team/12/project/34/overview.
                String url = MessageFormat.format("{0}/team/{1}/project/{2}/overview",
                        discoveryController.getServerUrl(ServerType.TESTOPS),
                        store.getTeam().getId().toString(), store.getProject().getId().toString());

                Program.launch(url);
            }

            tour.onEnd(() -> {
                // Only a tour that ran to the end (neither terminated nor skipped) is tracked as
                // ended. The first lambda returns true once the integration dialog is absent or
                // disposed, and the tracking call is passed as the action that follows it.
                if (!tour.isTerminated() && !tour.isSkipped()) {
                    UITimeUtil.waitFor(timer -> {
                        Shell dialog = ShellManager.getTestOpsIntegrationDialog();
                        if (dialog != null && !dialog.isDisposed()) {
                            return false;
                        }
                        return true;
                    }, () -> Trackings.trackTourAction(tour.getType().name(), TourAction.END.name()));
                }
                
                // Skipped and normally finished tours are both recorded as completed, but only
                // with a team and project set, and the page is refreshed with TEST_CLOUD_TESTING
                // as the next tour. A skip stops here; a terminated tour records nothing.
                if (tour.isSkipped() || !tour.isTerminated()) {
                    // Mark this was completed
                    if (teamAndProjectNotNull) {
                        UserProfile curProfile = UserProfileHelper.getCurrentProfile();
                        curProfile.addCompletedTour(tour.getType().name());
                        UserProfileHelper.saveProfile(curProfile);
                        TourEventBroker.refreshPageAfterCompletedTour(QuickStartTourType.TEST_CLOUD_TESTING);
                    }
                    if (tour.isSkipped()) {
                        return;
                    }
                }
                
                // Only a normally finished tour with a team and project reopens the quick-start
                // overview, marking this tour done and TEST_CLOUD_TESTING next.
                if (!tour.isTerminated() && teamAndProjectNotNull) {
                    QuickStartTourType tourType = QuickStartController.getCurrentTourTypeFromQuickStartPart();
                    new OpenQuickStartOverviewHandler().execute(tourType, QuickStartTourType.ANALYZE_TEST_ACTIVITIES,
                            QuickStartTourType.TEST_CLOUD_TESTING);
                }
            });
            tour.start();
        });

    }
}
