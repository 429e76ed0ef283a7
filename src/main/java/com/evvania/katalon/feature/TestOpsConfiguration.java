package com.evvania.katalon.feature;

import com.evvania.katalon.composer.testops.service.AnalyticsSettingStore;
import com.evvania.katalon.discovery.core.model.ServerType;
import com.evvania.katalon.discovery.core.services.IDiscoveryController;
import com.evvania.katalon.logging.LogUtil;
import com.evvania.katalon.session.core.model.Organization;
import com.evvania.katalon.session.core.model.UserInfo;
import com.evvania.katalon.session.core.services.ISessionController;
import com.evvania.katalon.testops.core.model.AnalyticsProject;
import com.evvania.katalon.testops.core.model.AnalyticsTeam;
import com.evvania.katalon.testops.core.model.exception.AnalyticsApiException;
import com.evvania.katalon.testops.core.services.ITestOpsController;
import com.evvania.katalon.util.collections.Pair;

import java.io.IOException;
import java.util.List;

import org.eclipse.swt.widgets.Shell;

/**
 * Connects the open project to TestOps (an OSGi service, so that it can be injected).
 */
public class TestOpsConfiguration {

    private volatile ISessionController sessionController;

    private IDiscoveryController discoveryController;

    private ITestOpsController testOpsController;

    public void setSessionController(ISessionController sessionController) {
        this.sessionController = sessionController;
    }

    public void unsetSessionController(ISessionController sessionController) {
        if (this.sessionController == sessionController) {
            this.sessionController = null;
        }
    }

    public void setTestOpsController(ITestOpsController testOpsController) {
        this.testOpsController = testOpsController;
    }

    public void setDiscoveryController(IDiscoveryController discoveryController) {
        this.discoveryController = discoveryController;
    }

    /**
     * Turns the open project's TestOps integration on for the signed-in user's organization, on the
     * TestOps server that discovery gives, with the team and project that TestOps gives for it. Without an
     * open project or an activated session there is nothing to integrate with.
     * 
     * @param parentShell the shell to show messages over, or null
     */
    public void testOpsQuickIntegration(Shell parentShell) {
        AnalyticsSettingStore store = AnalyticsSettingStore.getStore();
        if (store == null || !sessionController.isActivated()) {
            return;
        }
        UserInfo userInfo = sessionController.getSession().getUserInfo();
        List<Organization> organizations = userInfo != null && userInfo.getOrganizations() != null
                ? userInfo.getOrganizations()
                : List.of();
        Organization organization = organizations.size() == 1 ? organizations.get(0) : store.getOrganization();
        try {
            Pair<AnalyticsTeam, AnalyticsProject> teamAndProject = testOpsController
                    .getQuickIntegrationTeamAndProject(organization != null ? organization.getId() : null);
            store.enableIntegration(discoveryController.getServerUrl(ServerType.TESTOPS), organization,
                    teamAndProject.getLeft(), teamAndProject.getRight());
        } catch (IOException | AnalyticsApiException e) {
            LogUtil.logError(e);
        }
    }
}
