package com.evvania.katalon.execution.launcher.manager;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the test runs in progress. The composer holds no execution engine of its own, so no run is ever added
 * here.
 */
public class LauncherManager {

    private static LauncherManager instance;

    private final List<Object> runningLaunchers = new ArrayList<>();

    public static LauncherManager getInstance() {
        if (instance == null) {
            instance = new LauncherManager();
        }
        return instance;
    }

    public boolean isAnyLauncherRunning() {
        return !runningLaunchers.isEmpty();
    }
}
