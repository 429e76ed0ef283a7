package com.evvania.katalon.testops.core.model;

/**
 * Counts of results over a period: executions or test runs, by outcome.
 */
public class AnalyticsStatistics {

    private long from;

    private long to;

    private int total;

    private int passed;

    private int failed;

    private int error;

    public AnalyticsStatistics(long from, long to) {
        this.from = from;
        this.to = to;
    }

    public void add(int total, int passed, int failed, int error) {
        this.total += total;
        this.passed += passed;
        this.failed += failed;
        this.error += error;
    }
}
