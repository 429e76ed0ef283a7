/*
 * Answers start page data queries from the embedded browser. Each registered function receives a
 * request id and replies through the bridge with that same id, so the page can pair each answer
 * with its call. Replies draw on the application version, the session's license, the analytics
 * settings of the open project, the discovery service and the user profile. The two controllers
 * given to the constructor are used without null checks, so they must be set before any license or
 * project query arrives.
 */
package com.evvania.katalon.webserver.handlers;

import com.equo.chromium.swt.Browser;
import com.katalon.composer.core.webview.browserfunction.BrowserFunctionBridge;
import com.evvania.katalon.application.helper.UserProfileHelper;
import com.evvania.katalon.application.utils.ApplicationContext;
import com.evvania.katalon.application.utils.ApplicationInfo;
import com.evvania.katalon.application.utils.VersionUtil;
import com.evvania.katalon.composer.testops.service.AnalyticsSettingStore;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.core.util.ApplicationEdition;
import com.evvania.katalon.core.util.JsonBuilder;
import com.evvania.katalon.discovery.core.model.ServerType;
import com.evvania.katalon.discovery.core.services.IDiscoveryController;
import com.evvania.katalon.logging.LogUtil;
import com.evvania.katalon.session.core.model.AdministrationManagedKsSetting;
import com.evvania.katalon.session.core.model.License;
import com.evvania.katalon.session.core.model.LicenseType;
import com.evvania.katalon.session.core.model.Organization;
import com.evvania.katalon.session.core.model.Session;
import com.evvania.katalon.session.core.model.exception.SessionException;
import com.evvania.katalon.session.core.services.ISessionController;
import com.evvania.katalon.testops.core.model.AnalyticsProject;
import com.evvania.katalon.testops.core.model.AnalyticsTeam;
import com.evvania.katalon.testops.services.TrueUrlBuilder;
import com.evvania.katalon.testops.services.TrueUrlBuilderFactory;
import com.evvania.katalon.webserver.types.ProjectConfiguration;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class KatalonInfoRpcHandler {
    /**
     * Returned as the license JSON when the session has no license.
     */
    private static String EMPTY_JSON_OBJECT_STRING = "{}";

    /**
     * Keys of the expirationDate object. KSE holds the studio license date and KRE holds the date
     * fetched for the ENGINE feature.
     */
    private static String KSE_EXPIRATION_DATE_KEY = "KSE";

    private static String KRE_EXPIRATION_DATE_KEY = "KRE";

    private ISessionController sessionController;

    private IDiscoveryController discoveryController;

    public KatalonInfoRpcHandler(ISessionController sessionController, IDiscoveryController discoveryController) {
        this.sessionController = sessionController;
        this.discoveryController = discoveryController;
    }

    public void registerBrowserfunctions(BrowserFunctionBridge browserFunctionHelper, Browser browser) {
        browserFunctionHelper.registerBrowserFunction("startPageView.fetchKSVersion", String.class,
                (requestId) -> {
                    browserFunctionHelper.sendRpcResponse(browser, requestId, getVersion());
                });

        browserFunctionHelper.registerBrowserFunction("startPageView.fetchKSBuildNumber", String.class,
                (requestId) -> {
                    browserFunctionHelper.sendRpcResponse(browser, requestId, getBuildNumber());
                });

        browserFunctionHelper.registerBrowserFunction("startPageView.fetchLicenseInfo", String.class,
                (requestId) -> {
                    browserFunctionHelper.sendRpcResponse(browser, requestId, getLicenseInfo());
                });

        browserFunctionHelper.registerBrowserFunction("startPageView.fetchProjectConfiguration", String.class,
                (requestId) -> {
                    ProjectConfiguration projectConfiguration = getProjectConfiguration();
                    browserFunctionHelper.sendRpcResponse(browser, requestId, projectConfiguration);
                });

        browserFunctionHelper.registerBrowserFunction("startPageView.fetchIsKSProjectOpened", String.class,
                (requestId) -> {
                    boolean isOpenedProject = isOpenedProject();
                    browserFunctionHelper.sendRpcResponse(browser, requestId, isOpenedProject);
                });

        browserFunctionHelper.registerBrowserFunction("startPageView.fetchUserProfile", String.class,
                (requestId) -> {
                    browserFunctionHelper.sendRpcResponse(browser, requestId, UserProfileHelper.getCurrentProfile());
                });

        browserFunctionHelper.registerBrowserFunction("startPageView.fetchKatalonEdition", String.class,
                (requestId) -> {
                    browserFunctionHelper.sendRpcResponse(browser, requestId, ApplicationEdition.get().name());
                });

        browserFunctionHelper.registerBrowserFunction("startPageView.fetchIsOnPremActivation", String.class,
                (requestId) -> {
                    // Replies false every time without consulting any state.
                    browserFunctionHelper.sendRpcResponse(browser, requestId, false);
                });
    }

    private String getVersion() {
        return ApplicationInfo.versionNo();
    }

    private int getBuildNumber() {
        return VersionUtil.getCurrentVersion().getBuildNumber();
    }

    /**
     * Builds a JSON object with type, feature and tier, then adds an expirationDate object whose
     * shape depends on the license. Offline licenses carry only KSE, and trial and free licenses
     * carry both keys with the same trial date. Enterprise and education licenses carry whichever
     * of the two online dates could be fetched, and other types carry none.
     */
    private String getLicenseInfo() {
        Session session = sessionController.getSession();
        License license = session.getLicense();
        // With no license the page still gets a parsable object, "{}", rather than null.
        if (license == null) {
            return EMPTY_JSON_OBJECT_STRING;
        }
        LicenseType licenseType = license.getLicenseType();
        JsonBuilder<Map<String, Object>> jsonBuilder = JsonBuilder.object();

        jsonBuilder.property("type", licenseType.toString());
        jsonBuilder.property("feature", license.getLicenseFeature());
        jsonBuilder.property("tier", license.getTier());

        if (license.isOffline()) {
            Long expirationDate = license.getExpirationDate();
            // An offline license without an expiration date still returns type, feature and tier.
            if (expirationDate == null) {
                return jsonBuilder.toJson();
            }
            // The stored value is treated as seconds and Date expects milliseconds, so it is
            // multiplied by 1000. For example, 86,400 seconds becomes 86,400,000 milliseconds,
            // which is one day after the epoch.
            jsonBuilder.property("expirationDate",
                    Map.of(KSE_EXPIRATION_DATE_KEY, formatDate(new Date(expirationDate * 1000L))));
            return jsonBuilder.toJson();
        }
        if (licenseType == LicenseType.TRIAL || licenseType == LicenseType.FREE) {
            // Both keys share the one trial date from the application context, placed as a Date
            // object rather than a formatted string. Map.of throws NullPointerException if that
            // date is null.
            Date trialExpirationDate = ApplicationContext.getInstance().getExpirationTrial();
            jsonBuilder.property("expirationDate",
                    Map.of(KSE_EXPIRATION_DATE_KEY, trialExpirationDate, KRE_EXPIRATION_DATE_KEY, trialExpirationDate));
            return jsonBuilder.toJson();
        }

        if (licenseType == LicenseType.ENTERPRISE || licenseType == LicenseType.EDUCATION) {
            // Blank dates are left out, so the map may hold one key, both keys or none. When it
            // holds none, no expirationDate property is written at all.
            Map<String, String> expirationDate = new HashMap<>();

            String kse = getKSELicenseExpirationDate();
            if (StringUtils.isNotBlank(kse)) {
                expirationDate.put(KSE_EXPIRATION_DATE_KEY, kse);
            }

            String kre = getKRELicenseExpirationDate();
            if (StringUtils.isNotBlank(kre)) {
                expirationDate.put(KRE_EXPIRATION_DATE_KEY, kre);
            }

            if (!expirationDate.isEmpty()) {
                jsonBuilder.property("expirationDate", expirationDate);
            }
            return jsonBuilder.toJson();
        }
        // Any other license type gets only type, feature and tier.
        return jsonBuilder.toJson();
    }

    /**
     * Starts from defaults meaning no open project, no integration and the discovery service's
     * TestOps URL, and overrides them only when an analytics setting store exists. With
     * integration on, it fills the project, organization and team fields for whichever of the
     * three are present. It then replaces the server URL first with the store's endpoint and then
     * with the URL builder's base URL, when the builder offers one.
     */
    private ProjectConfiguration getProjectConfiguration() {
        ProjectConfiguration projectConfiguration = new ProjectConfiguration();
        boolean isIntegrationEnabled = false;
        boolean isInKsProject = false;
        ProjectConfiguration.TestOpsProject testOpsProject = null;
        String testOpsServerUrl = discoveryController.getServerUrl(ServerType.TESTOPS);

        AdministrationManagedKsSetting setting = sessionController.getAdministrationManagedKsSetting();
        // Without an administration-managed setting the G3 flag defaults to true; otherwise the
        // setting decides.
        projectConfiguration.setG3(setting == null || setting.isG3());

        AnalyticsSettingStore analyticsSettingStore = AnalyticsSettingStore.getStore();
        if (analyticsSettingStore != null) {
            // A non-null store is reported as being inside a project, even when its integration is
            // off.
            isInKsProject = true;
            isIntegrationEnabled = analyticsSettingStore.isIntegrationEnabled();
            if (isIntegrationEnabled) {
                testOpsProject = new ProjectConfiguration.TestOpsProject();
                AnalyticsProject analyticsProject = analyticsSettingStore.getProject();
                if (analyticsProject != null) {
                    testOpsProject.setId(analyticsProject.getId());
                    testOpsProject.setName(analyticsProject.getName());
                }

                Organization analyticsOrganization = analyticsSettingStore.getOrganization();
                if (analyticsOrganization != null) {
                    testOpsProject.setOrganizationId(analyticsOrganization.getId());
                    testOpsProject.setOrganizationName(analyticsOrganization.getName());
                }

                AnalyticsTeam analyticsTeam = analyticsSettingStore.getTeam();
                if (analyticsTeam != null) {
                    testOpsProject.setTeamId(analyticsTeam.getId());
                    testOpsProject.setTeamName(analyticsTeam.getName());
                }

                testOpsServerUrl = analyticsSettingStore.getServerEndpoint();
                TrueUrlBuilder urlBuilder = TrueUrlBuilderFactory.from(analyticsSettingStore);
                // Precedence example: discovery gives A and the store's endpoint is B. An empty
                // builder base URL leaves B, while a present base URL C wins over both.
                testOpsServerUrl = urlBuilder.getBaseUrl().orElse(testOpsServerUrl);
                // Links missing from the builder become null rather than empty strings.
                projectConfiguration.setTestOpsExecutionsUrl(urlBuilder.getExecutionsUrl().orElse(null));
                projectConfiguration.setTestOpsTestPlanningUrl(urlBuilder.getTestPlanningUrl(true).orElse(null));
            }
        }
        // testOpsProject stays null when integration is off or no store exists.
        projectConfiguration.setTestOpsProject(testOpsProject);
        projectConfiguration.setTestOpsServerUrl(testOpsServerUrl);
        projectConfiguration.setIntegrationEnabled(isIntegrationEnabled);
        projectConfiguration.setInKsProject(isInKsProject);
        return projectConfiguration;
    }

    private boolean isOpenedProject() {
        if (ProjectController.getInstance().getCurrentProject() != null) {
            return true;
        }
        return false;
    }

    /**
     * Writes the full month name, a two-digit day and a four-digit year in the JVM default locale.
     * A fresh formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe.
     */
    private String formatDate(Date date) {
        DateFormat formatter = new SimpleDateFormat("MMMMM dd, yyyy");
        return formatter.format(date);
    }

    /**
     * Fetches the online expiration for the ENGINE feature. A null date or a SessionException,
     * which is logged, gives an empty string, and getLicenseInfo treats that as blank and leaves
     * the key out.
     */
    private String getKRELicenseExpirationDate() {
        try {
            Date date = sessionController.getExpirationOnline("ENGINE");
            if (date == null) {
                return "";
            }
            return formatDate(date);
        } catch (SessionException e) {
            LogUtil.logError(e);
        }
        return "";
    }

    private String getKSELicenseExpirationDate() {
        Session session = sessionController.getSession();
        License license = session.getLicense();
        if (license.isOffline()) {
            Instant instant = Instant.ofEpochMilli(license.getExpirationDate());
            return Date.from(instant).toString();
        }
        try {
            // Looks up the online expiration for the license's own feature. A null date or a
            // logged SessionException gives the same empty-string result.
            Date date = sessionController.getExpirationOnline(license.getLicenseFeature());
            if (date == null) {
                return "";
            }
            return formatDate(date);
        } catch (SessionException e) {
            LogUtil.logError(e);
        }
        return "";
    }
}
