package com.evvania.katalon.execution.launcher.manager;

import com.evvania.katalon.composer.components.event.EventBrokerSingleton;
import com.evvania.katalon.entity.file.FileEntity;
import com.evvania.katalon.entity.testcase.TestCaseEntity;
import com.evvania.katalon.entity.testsuite.TestSuiteEntity;
import com.evvania.katalon.execution.launcher.result.ILauncherResult;
import com.evvania.katalon.stubs.execution.ExecutionEngine;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Display;

/**
 * Keeps the test runs in progress. A run goes to the execution engine on its own thread; once it ends, its result
 * is posted as "EXECUTE/EXECUTE_TEST_CASE_COMPLETED" (data: the {@link ILauncherResult}).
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

    /**
     * Runs the test case, test suite or feature file (called on the UI thread); the log lines go to the log on the
     * UI thread.
     */
    public void execute(FileEntity entity, Consumer<String> log) {
        Display display = Display.getCurrent();
        runningLaunchers.add(entity);
        new Thread(() -> {
            int returnCode;
            try {
                String script = entity instanceof TestCaseEntity ? ((TestCaseEntity) entity).getScript()
                        : entity instanceof TestSuiteEntity ? getScript((TestSuiteEntity) entity)
                        : Files.readString(Paths.get(entity.getLocation()));
                returnCode = ExecutionEngine.run(entity.getIdForDisplay(), script,
                        line -> display.asyncExec(() -> log.accept(line)));
            } catch (Exception e) {
                display.asyncExec(() -> log.accept(e.toString()));
                returnCode = 1;
            }
            int code = returnCode;
            ILauncherResult result = () -> code;
            display.asyncExec(() -> {
                runningLaunchers.remove(entity);
                EventBrokerSingleton.getInstance().getEventBroker().post("EXECUTE/EXECUTE_TEST_CASE_COMPLETED", result);
            });
        }, "Launcher " + entity.getIdForDisplay()).start();
    }

    /**
     * A test suite runs its test cases one after the other.
     */
    private static String getScript(TestSuiteEntity testSuite) throws Exception {
        StringBuilder script = new StringBuilder();
        for (String id : testSuite.read("testCaseId")) {
            script.append(new TestCaseEntity(new File(testSuite.getProject().getFolderLocation(),
                    id + TestCaseEntity.FILE_EXTENSION), testSuite.getProject()).getScript()).append('\n');
        }
        return script.toString();
    }
}
