package com.evvania.katalon.tests;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Drives the UI thread in tests: spins the event loop until a condition holds.
 */
public class Ui {

    public static void waitUntil(BooleanSupplier condition) {
        Display display = Display.getCurrent();
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            if (!display.readAndDispatch()) {
                display.timerExec(20, () -> {
                });
                display.sleep();
            }
        }
    }

    public static Shell waitForShell(String title) {
        Shell[] found = new Shell[1];
        waitUntil(() -> {
            for (Shell shell : Display.getCurrent().getShells()) {
                if (title.equals(shell.getText()) && shell.isVisible()) {
                    found[0] = shell;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
