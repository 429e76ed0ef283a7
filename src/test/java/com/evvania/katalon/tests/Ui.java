package com.evvania.katalon.tests;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Drives the UI thread in tests: spins the event loop until a condition holds.
 */
public class Ui {

    /**
     * Makes the main window the active one, as the window manager does when the program starts on a desktop.
     */
    public static void activateMainWindow() {
        PlatformUI.getWorkbench().getService(MApplication.class).getChildren().get(0).getContext().activate();
    }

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

    /**
     * Acts on the shell with the title as soon as it shows, also inside the event loop of a modal dialog.
     */
    public static void whenShell(String title, Consumer<Shell> action) {
        Display display = Display.getCurrent();
        display.timerExec(50, new Runnable() {
            @Override
            public void run() {
                for (Shell shell : display.getShells()) {
                    if (title.equals(shell.getText()) && shell.isVisible()) {
                        action.accept(shell);
                        return;
                    }
                }
                display.timerExec(50, this);
            }
        });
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
