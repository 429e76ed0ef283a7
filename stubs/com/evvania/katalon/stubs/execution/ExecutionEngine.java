package com.evvania.katalon.stubs.execution;

import java.util.function.Consumer;

/**
 * Stand-in for the test execution engine (the runtime that runs test scripts, not part of this program): it goes
 * through the script's steps, one non-blank line a step, about half a second each, logs each step and passes.
 */
public class ExecutionEngine {

    private static final long STEP_MILLIS = 500;

    private ExecutionEngine() {
    }

    /**
     * Runs the script; answers 0 (passed), or 1 if the run is interrupted.
     */
    public static int run(String name, String script, Consumer<String> log) {
        log.accept("Start running " + name);
        try {
            for (String line : script.split("\\R")) {
                if (!line.isBlank()) {
                    Thread.sleep(STEP_MILLIS);
                    log.accept("  PASSED  " + line.trim());
                }
            }
        } catch (InterruptedException e) {
            log.accept(name + " FAILED: interrupted");
            return 1;
        }
        log.accept(name + " PASSED");
        return 0;
    }
}
