package com.evvania.katalon.composer.testops.service;

import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.dal.fileservice.FileServiceConstant;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.session.core.model.Account;
import com.evvania.katalon.session.core.model.Organization;
import com.evvania.katalon.testops.core.model.AnalyticsProject;
import com.evvania.katalon.testops.core.model.AnalyticsTeam;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The TestOps integration settings of a project, in "settings/testops.json" of its folder: whether the
 * project sends its results to TestOps, the server, and the organization, team and project it sends them
 * to. With override authentication, the project uses its own account instead of the session's.
 */
public class AnalyticsSettingStore {

    private static final String SETTINGS_FILE = "testops.json";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final transient ProjectEntity projectEntity;

    private static class Settings {
        boolean integrationEnabled;

        String serverEndpoint;

        boolean overrideAuthenticationEnabled;

        Account selectedAccount;

        Organization organization;

        AnalyticsTeam team;

        AnalyticsProject project;
    }

    public AnalyticsSettingStore(ProjectEntity projectEntity) {
        this.projectEntity = projectEntity;
    }

    /**
     * The store of the open project, or null when no project is open.
     */
    public static AnalyticsSettingStore getStore() {
        ProjectEntity currentProject = ProjectController.getInstance().getCurrentProject();
        return currentProject != null ? new AnalyticsSettingStore(currentProject) : null;
    }

    public boolean isIntegrationEnabled() {
        return getSettings().integrationEnabled;
    }

    public String getServerEndpoint() {
        return getSettings().serverEndpoint;
    }

    public boolean isOverrideAuthenticationEnabled() {
        return getSettings().overrideAuthenticationEnabled;
    }

    public Account getSelectedAccount() {
        return getSettings().selectedAccount;
    }

    public Organization getOrganization() {
        return getSettings().organization;
    }

    public AnalyticsTeam getTeam() {
        return getSettings().team;
    }

    public AnalyticsProject getProject() {
        return getSettings().project;
    }

    /**
     * Turns the integration on with the server, organization, team and project it sends to.
     */
    public void enableIntegration(String serverEndpoint, Organization organization, AnalyticsTeam team,
            AnalyticsProject project) throws IOException {
        Settings changed = getSettings();
        changed.integrationEnabled = true;
        changed.serverEndpoint = serverEndpoint;
        changed.organization = organization;
        changed.team = team;
        changed.project = project;
        Files.writeString(getFile().toPath(), GSON.toJson(changed), StandardCharsets.UTF_8);
    }

    /**
     * The settings as the file holds them now, so that every store of the project sees the others' changes.
     */
    private Settings getSettings() {
        File file = getFile();
        Settings settings = null;
        try {
            settings = file.isFile()
                    ? GSON.fromJson(Files.readString(file.toPath(), StandardCharsets.UTF_8), Settings.class)
                    : null;
        } catch (IOException e) {
            settings = null;
        }
        return settings != null ? settings : new Settings();
    }

    private File getFile() {
        return new File(FileServiceConstant.getSettingsFolderLocation(projectEntity.getFolderLocation()),
                SETTINGS_FILE);
    }
}
