/*
 * Builds TestOps page addresses as nested Optionals: the base URL, then base/team/{teamId}, then
 * that plus /project/{projectId}, then a page suffix. A blank base, or a missing team, project or
 * id at any level, empties every address built on top of it, so callers never get a partial
 * address.
 */
package com.evvania.katalon.testops.services;

import com.evvania.katalon.testops.core.model.AnalyticsProject;
import com.evvania.katalon.testops.core.model.AnalyticsTeam;

import java.text.MessageFormat;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Addresses of a project's pages on the TestOps server.
 */
public class TrueUrlBuilder {

    private final String baseUrl;

    private final AnalyticsTeam team;

    private final AnalyticsProject project;

    public TrueUrlBuilder(String baseUrl, AnalyticsTeam team, AnalyticsProject project) {
        // Only one trailing slash is dropped, so later joins such as base + "/team" give a single
        // slash between parts.
        this.baseUrl = StringUtils.removeEnd(baseUrl, "/");
        this.team = team;
        this.project = project;
    }

    public Optional<String> getBaseUrl() {
        return StringUtils.isBlank(baseUrl) ? Optional.empty() : Optional.of(baseUrl);
    }

    public Optional<String> getExecutionsUrl() {
        return getProjectUrl().map(projectUrl -> projectUrl + "/executions");
    }

    /**
     * The test planning page of the project, or of its team.
     */
    public Optional<String> getTestPlanningUrl(boolean ofProject) {
        if (ofProject) {
            return getProjectUrl().map(projectUrl -> projectUrl + "/test-plans");
        }
        return getTeamUrl().map(teamUrl -> teamUrl + "/test-plans");
    }

    private Optional<String> getTeamUrl() {
        if (team == null || team.getId() == null) {
            return Optional.empty();
        }
        // MessageFormat would format a Long with grouping (1234 as "1,234"), so the id is passed
        // as a string to keep its digits unchanged.
        return getBaseUrl().map(base -> MessageFormat.format("{0}/team/{1}", base, team.getId().toString()));
    }

    private Optional<String> getProjectUrl() {
        if (project == null || project.getId() == null) {
            return Optional.empty();
        }
        return getTeamUrl().map(teamUrl -> MessageFormat.format("{0}/project/{1}", teamUrl, project.getId().toString()));
    }
}
