package com.evvania.katalon.testops.core.services;

import com.evvania.katalon.testops.core.model.AnalyticsExecution;
import com.evvania.katalon.testops.core.model.AnalyticsStatistics;
import com.evvania.katalon.testops.core.model.exception.AnalyticsApiException;

import java.util.List;

/**
 * Queries on a project's executions in TestOps.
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
}
