/*
 * Answers questions about the running application. The "info" query selects a KatalonInfo value,
 * and the matching branch sends the version, build number, user profile, project and TestOps
 * configuration, open-project flag, edition or license details before ending the request. License
 * details come from the injected session controller as JSON whose "expirationDate" map uses KSE
 * and KRE keys chosen by license type. Project configuration merges the injected discovery
 * controller's TestOps URL with the analytics setting store.
 */
package com.evvania.katalon.webserver.handlers;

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
import com.evvania.katalon.session.core.model.License;
import com.evvania.katalon.session.core.model.LicenseType;
import com.evvania.katalon.session.core.model.Organization;
import com.evvania.katalon.session.core.model.Session;
import com.evvania.katalon.session.core.model.exception.SessionException;
import com.evvania.katalon.session.core.services.ISessionController;
import com.evvania.katalon.testops.core.model.AnalyticsProject;
import com.evvania.katalon.testops.core.model.AnalyticsTeam;
import com.evvania.katalon.webserver.CustomHttpHandler;
import com.evvania.katalon.webserver.CustomRequest;
import com.evvania.katalon.webserver.types.KatalonInfo;
import com.evvania.katalon.webserver.types.ProjectConfiguration;

import jakarta.inject.Inject;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class KatalonInfoHandler extends CustomHttpHandler {
    private static String EMPTY_JSON_OBJECT_STRING = "{}";
    private static String KSE_EXPIRATION_DATE_KEY = "KSE";
    private static String KRE_EXPIRATION_DATE_KEY = "KRE";

    @Inject
    private ISessionController sessionController;
    @Inject
    private IDiscoveryController discoveryController;

    @Override
    public void customHandle(CustomRequest req) throws IOException {
        if(handlePreflightRequestAndCORS(req)) return;

        String rawRequestedInfo = req.query("info");
        // An unknown or missing info name makes valueOf throw, so nothing is sent and req.end is
        // not called.
        KatalonInfo requestedInfo = KatalonInfo.valueOf(rawRequestedInfo);

        switch (requestedInfo) {
            case VERSION:
                req.send(getVersion());
            break;
            case BUILD_NUMBER:
                req.send(getBuildNumber());
            break;
            case USER_PROFILE:
                req.send(UserProfileHelper.getCurrentProfile());
            break;
            case PROJECT_CONFIGURATION:
                req.send(getProjectConfiguration(req));
            break;
            case IS_OPENED_PROJECT: 
                req.send(isOpenedProject());
            break;
            case IS_ON_PREM_ACTIVATION: 
                // This branch always sends false, whatever the actual activation.
                req.send(false);
            break;
            case KATALON_EDITION:
                req.send(ApplicationEdition.get().name());
            break;
            case LICENSE:
                req.send(getLicenseInfo());
            break;
        }

        req.end();
    }

    private String getVersion() {
        return ApplicationInfo.versionNo();
    }

    private int getBuildNumber() {
        return VersionUtil.getCurrentVersion().getBuildNumber();
    }

    /**
     * Builds license JSON: with no license it returns "{}"; otherwise it writes "type" and adds
     * "expirationDate" depending on the case. Offline licenses with a stored date get KSE only.
     * Trial and free get the application's trial date under both keys. Enterprise and education
     * get whichever online dates resolve. Any other type gets "type" alone.
     */
    private String getLicenseInfo() {
		Session session = sessionController.getSession();
		License license = session.getLicense();
		
		if(license == null) {
			return EMPTY_JSON_OBJECT_STRING;
		}

		LicenseType licenseType = license.getLicenseType();

		JsonBuilder<Map<String, Object>> jsonBuilder = JsonBuilder.object();
		jsonBuilder.property("type", licenseType.toString());
		
		if(license.isOffline()){
			Long expirationDate = license.getExpirationDate();

			// An offline license without a stored expiration yields only the "type" property.
			if(expirationDate == null) {
				return jsonBuilder.toJson();
			}
			// The stored value is multiplied by 1000 here, so it is read as seconds: 90 becomes
			// 90000 ms before formatting.
			jsonBuilder.property("expirationDate", Map.of(KSE_EXPIRATION_DATE_KEY, formatDate(new Date(expirationDate * 1000)) ));
			return jsonBuilder.toJson();
		}
		
		if(licenseType == LicenseType.TRIAL || licenseType == LicenseType.FREE){
			Date trialExpirationDate = ApplicationContext.getInstance().getExpirationTrial();
			// The same trial Date goes under both keys unformatted, so its JSON form is left to
			// JsonBuilder rather than formatDate.
			jsonBuilder.property("expirationDate", Map.of(KSE_EXPIRATION_DATE_KEY, trialExpirationDate, KRE_EXPIRATION_DATE_KEY, trialExpirationDate));
			return jsonBuilder.toJson();
		}

		if(licenseType == LicenseType.ENTERPRISE || licenseType == LicenseType.EDUCATION){
			Map<String,String> expirationDate = new HashMap<>();
			String kse = getKSELicenseExpirationDate();
			if(StringUtils.isNotBlank(kse)){
				expirationDate.put(KSE_EXPIRATION_DATE_KEY, kse);
			}
			String kre = getKRELicenseExpirationDate();
			if(StringUtils.isNotBlank(kre)){
				expirationDate.put(KRE_EXPIRATION_DATE_KEY, kre);
			}
			// If neither lookup produced a date, "expirationDate" is omitted rather than sent as
			// an empty map.
			if(!expirationDate.isEmpty()){
				jsonBuilder.property("expirationDate", expirationDate);
			}
			return jsonBuilder.toJson();
		}

		return jsonBuilder.toJson();

    }

    /**
     * Starts from defaults: not in a project, integration off, no TestOps project and the
     * discovered TestOps URL. A non-null setting store marks the request as inside a project. When
     * integration is enabled, it fills project, organization and team ids and names where each is
     * present, and switches the URL to the store's endpoint.
     */
    private ProjectConfiguration getProjectConfiguration(CustomRequest req) {
        ProjectConfiguration projectConfiguration = new ProjectConfiguration();
        boolean isIntegrationEnabled = false;
        boolean isInKsProject = false;
        ProjectConfiguration.TestOpsProject testOpsProject = null;
        String testOpsServerUrl = discoveryController.getServerUrl(ServerType.TESTOPS);
        AnalyticsSettingStore analyticsSettingStore = AnalyticsSettingStore.getStore();

        if (analyticsSettingStore != null) {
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

                // The project's configured endpoint replaces the discovered server URL only when
                // integration is enabled.
                testOpsServerUrl = analyticsSettingStore.getServerEndpoint();
            }
        }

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

    private String formatDate(Date date){
		// The pattern gives the full month name, a two-digit day and a four-digit year in the
		// default locale; a fresh SimpleDateFormat per call keeps instances, which are not
		// thread-safe, out of shared use.
		DateFormat formatter = new SimpleDateFormat("MMMMM dd, yyyy");
		return formatter.format(date);
	}

	/**
	 * Looks up the online expiration for the "ENGINE" feature; a null date or a SessionException
	 * gives "", which the caller treats as absent.
	 */
	private String getKRELicenseExpirationDate(){
		try {
			Date date = this.sessionController.getExpirationOnline("ENGINE");
			if(date == null){
				return "";
			}
			return formatDate(date);
		} catch (SessionException e) {
			LogUtil.logError(e);
		}
		return "";
	}

	private String getKSELicenseExpirationDate(){
		Session session = sessionController.getSession();
		License license = session.getLicense();
		// For offline licenses the stored expiration goes to ofEpochMilli, which reads it as
		// milliseconds, and the result uses Date.toString rather than formatDate.
		if(license.isOffline()){
			Instant instant = Instant.ofEpochMilli(license.getExpirationDate());
			return Date.from(instant).toString();
		}

		try {
			// Online licenses are looked up by the session's own license feature, with the same
			// empty-string fallback as the KRE lookup.
			Date date = this.sessionController.getExpirationOnline(session.getLicenseFeature());
			if(date == null){
				return "";
			}
			return formatDate(date);
		} catch (SessionException e) {
			LogUtil.logError(e);
		}
		return "";
	}
}
