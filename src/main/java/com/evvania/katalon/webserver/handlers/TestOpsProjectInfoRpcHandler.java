/*
 * Serves TestOps data through RPC-style browser functions to a start page rendered in an embedded
 * Chromium browser. registerBrowserfunctions must run first: it stores the bridge that every reply
 * and error is sent through, then registers four functions that each start a virtual thread for
 * the work. Each worker reads the current TestOps project from AnalyticsSettingStore, calls the
 * controller, and hands the result to handleRpcRequest. That method sends the result back under
 * the caller's requestId, or turns a failure into an RPC error through handleError.
 */
package com.evvania.katalon.webserver.handlers;

import com.equo.chromium.swt.Browser;
import com.katalon.composer.core.webview.browserfunction.BrowserFunctionBridge;
import com.evvania.katalon.composer.testops.service.AnalyticsSettingStore;
import com.evvania.katalon.feature.TestOpsMessageError;
import com.evvania.katalon.logging.LogUtil;
import com.evvania.katalon.testops.core.model.AnalyticsProject;
import com.evvania.katalon.testops.core.model.exception.AnalyticsApiException;
import com.evvania.katalon.testops.core.services.ITestOpsController;

import java.util.Map;

public class TestOpsProjectInfoRpcHandler {
    /**
     * Supplied at construction and used for every TestOps query; nothing here reassigns it.
     */
    private ITestOpsController testOpsController;

    /**
     * Null until registerBrowserfunctions runs, and replaced on each such call, so replies from
     * every registered function go through the most recently passed bridge.
     */
    private BrowserFunctionBridge browserFunctionBridge;

    public TestOpsProjectInfoRpcHandler(ITestOpsController testOpsController) {
        this.testOpsController = testOpsController;
    }

    /**
     * Needed because java.util.function.Supplier cannot throw the checked AnalyticsApiException
     * that the fetch lambdas may throw.
     */
    @FunctionalInterface
    private interface ThrowingSupplier {
        Object get() throws AnalyticsApiException;
    }

    /**
     * An AnalyticsApiException or any runtime exception, e.g. from a missing TestOps project,
     * becomes an RPC error reply, so the page's call never waits without an answer.
     */
    private void handleRpcRequest(String requestId, Browser browser, ThrowingSupplier action) {
        try {
            Object result = action.get();
            browserFunctionBridge.sendRpcResponse(browser, requestId, result);
        } catch (AnalyticsApiException | RuntimeException error) {
            handleError(browser, requestId, error);
        }
    }

    /**
     * The error reply carries hasError=true and the message (the exception goes to the log), under
     * the same requestId so the page can match it to its call.
     */
    private void handleError(Browser browser, String requestId, Exception error) {
        LogUtil.logError(error);
        TestOpsMessageError testOpsMessageError = new TestOpsMessageError();
        testOpsMessageError.setMessage(error.getMessage());
        testOpsMessageError.setException(error);
        testOpsMessageError.setHasError(true);

        browserFunctionBridge.sendRpcError(browser, requestId, testOpsMessageError);
    }


    public void registerBrowserfunctions(BrowserFunctionBridge browserFunctionBridge, Browser browser) {
        this.browserFunctionBridge = browserFunctionBridge;
        browserFunctionBridge.registerBrowserFunction(
                "startPageView.fetch3LatestExecutions",
                String.class,
                Map.class,
                (requestId, extraParams) -> Thread.ofVirtual().start(() -> {
                    handleFetch3LatestExecutions(requestId, extraParams, browser);
                })
        );

        browserFunctionBridge.registerBrowserFunction(
                "startPageView.fetchProjectStatisticsThisWeek",
                String.class,
                Map.class,
                (requestId, extraParams) -> Thread.ofVirtual().start(
                        () -> handleFetchProjectStatisticsThisWeek(requestId, extraParams, browser))
        );

        browserFunctionBridge.registerBrowserFunction(
                "startPageView.fetchTotalExecutionsStatisticsThisWeek",
                String.class,
                Map.class,
                (requestId, extraParams) -> Thread.ofVirtual().start(
                        () -> handleFetchTotalExecutionsStatisticsThisWeek(requestId, extraParams, browser))
        );

        browserFunctionBridge.registerBrowserFunction(
                "startPageView.fetch6LatestExecutionsTestSuite",
                String.class,
                Map.class,
                (requestId, extraParams) -> Thread.ofVirtual().start(
                    () -> handleFetch6LatestExecutionsOfTestSuite(requestId, extraParams, browser)
                )
        );
    }

    private void handleFetch6LatestExecutionsOfTestSuite(String requestId, Map<String, Object> extraParams, Browser browser) {
        handleRpcRequest(requestId, browser, () -> {
            // The project is read on every request, so a project change applies to the next fetch.
            // A null project makes getId() throw NullPointerException, which handleRpcRequest
            // turns into an error reply.
            AnalyticsProject project = AnalyticsSettingStore.getStore().getProject();
            // A non-String value here throws ClassCastException, which is also reported as an RPC
            // error.
            String testSuitePath = (String) extraParams.get("testSuitePath");
            String testSuiteName = (String) extraParams.get("testSuiteName");
            // Both parameters are required; if either is missing, the lambda returns null and that
            // null is sent as a normal response, not as an error.
            if(testSuitePath != null && testSuiteName != null) {
                return testOpsController.getCompletedExecutionTestSuite(
                    project.getId(), testSuitePath, testSuiteName, 6
                );
            }

            return null;
        });
    }

    private void handleFetchTotalExecutionsStatisticsThisWeek(String requestId, Map extraParams, Browser browser) {
        handleRpcRequest(requestId, browser, () -> {
            AnalyticsProject project = AnalyticsSettingStore.getStore().getProject();
            return testOpsController.getTotalExecutionsStatistics(project.getId());
        });
    }

    private void handleFetchProjectStatisticsThisWeek(String requestId, Map extraParams, Browser browser) {
        handleRpcRequest(requestId, browser, () -> {
            AnalyticsProject project = AnalyticsSettingStore.getStore().getProject();
            return testOpsController.getProjectStatisticsInLast7Days(project.getId());
        });
    }

    private void handleFetch3LatestExecutions(String requestId, Map extraParams, Browser browser) {
        handleRpcRequest(requestId, browser, () -> {
            AnalyticsProject project = AnalyticsSettingStore.getStore().getProject();
            // The 3 here and the 6 in the test-suite fetch cap how many completed executions are
            // requested.
            return testOpsController.getCompletedExecutions(project.getId(), 3);
        });
    }
}
