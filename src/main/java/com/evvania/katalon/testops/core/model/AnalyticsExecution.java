package com.evvania.katalon.testops.core.model;

/**
 * One run of a test suite that TestOps received, with its result counts. Times are epoch
 * milliseconds; a running execution has no end time.
 */
public class AnalyticsExecution {

    private Long id;

    private Long projectId;

    private String status;

    private String testSuitePath;

    private String testSuiteName;

    private Long startTime;

    private Long endTime;

    private int totalTests;

    private int passedTests;

    private int failedTests;

    private int errorTests;

    public Long getId() {
        return id;
    }

    public Long getProjectId() {
        return projectId;
    }

    /**
     * RUNNING, PASSED, FAILED or ERROR.
     */
    public String getStatus() {
        return status;
    }

    public String getTestSuitePath() {
        return testSuitePath;
    }

    public String getTestSuiteName() {
        return testSuiteName;
    }

    public Long getEndTime() {
        return endTime;
    }

    public int getTotalTests() {
        return totalTests;
    }

    public int getPassedTests() {
        return passedTests;
    }

    public int getFailedTests() {
        return failedTests;
    }

    public int getErrorTests() {
        return errorTests;
    }

    public boolean isCompleted() {
        return endTime != null && !"RUNNING".equals(status);
    }
}
