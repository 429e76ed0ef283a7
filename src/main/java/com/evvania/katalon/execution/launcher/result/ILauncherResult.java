package com.evvania.katalon.execution.launcher.result;

/**
 * The result of a finished test run.
 */
public interface ILauncherResult {

    /**
     * 0 when the run passed.
     */
    int getReturnCode();
}
