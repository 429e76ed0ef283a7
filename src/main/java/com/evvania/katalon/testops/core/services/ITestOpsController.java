package com.evvania.katalon.testops.core.services;

import com.evvania.katalon.testops.core.model.AnalyticsExecution;
import com.evvania.katalon.testops.core.model.AnalyticsProject;
import com.evvania.katalon.testops.core.model.AnalyticsStatistics;
import com.evvania.katalon.testops.core.model.AnalyticsTeam;
import com.evvania.katalon.testops.core.model.exception.AnalyticsApiException;
import com.evvania.katalon.util.collections.Pair;

import java.util.List;

/**
 * Queries on a project's executions in TestOps, and the team and project a quick integration connects to.
 */
public interface ITestOpsController {

    /**
     * The project's latest completed executions, newest first, at most {@code limit}.
     */
    List<AnalyticsExecution> getCompletedExecutions(Long projectId, int limit) throws AnalyticsApiException;

    /**
     * The project's test results of the executions completed in the last 7 days.
     */
    AnalyticsStatistics getProjectStatisticsInLast7Days(Long projectId) throws AnalyticsApiException;

    /**
     * The project's executions completed this week (since Monday), by outcome.
     */
    AnalyticsStatistics getTotalExecutionsStatistics(Long projectId) throws AnalyticsApiException;

    /**
     * The latest completed executions of one test suite of the project, newest first.
     */
    List<AnalyticsExecution> getCompletedExecutionTestSuite(Long projectId, String testSuitePath,
            String testSuiteName, int limit) throws AnalyticsApiException;

    /**
     * The team and project that a quick integration connects to in the organization: its first team and that
     * team's first project, created when there are none.
     */
    Pair<AnalyticsTeam, AnalyticsProject> getQuickIntegrationTeamAndProject(Long organizationId)
            throws AnalyticsApiException;
}
