package com.evvania.katalon.composer.components.util;

import java.util.Arrays;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Finds the program's shells: the main window and the dialogs that other parts of the program
 * open. Each getter returns null when the shell is not open.
 */
public class ShellManager {

    /** Class names of the dialogs the getters look for, as the shells' data (their JFace window). */
    public static final String WEB_RECORDER_DIALOG = "RecorderDialog";

    public static final String TEST_CASE_SAVING_DIALOG = "SaveTestCaseDialog";

    public static final String TEST_OBJECTS_SAVING_DIALOG = "AddElementToObjectRepositoryDialog";

    public static final String TESTOPS_INTEGRATION_DIALOG = "TestOpsQuickIntegrationDialog";

    private ShellManager() {
    }

    private static Display getDisplay() {
        Display display = Display.getCurrent();
        return display != null ? display : Display.getDefault();
    }

    /**
     * The shell of the workbench window, or null before the workbench exists.
     */
    public static Shell getMainShell() {
        if (!PlatformUI.isWorkbenchRunning()) {
            return null;
        }
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (window == null && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0) {
            window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
        }
        return window != null ? window.getShell() : null;
    }

    /**
     * Every shell of the display that is not disposed.
     */
    public static Shell[] getShells() {
        return Arrays.stream(getDisplay().getShells()).filter(shell -> !shell.isDisposed()).toArray(Shell[]::new);
    }

    /**
     * The active shell, else the last opened visible shell, else the main shell.
     */
    public static Shell getLastActiveAliveShell() {
        Shell active = getDisplay().getActiveShell();
        if (!ControlUtil.isDisposed(active) && active.isVisible()) {
            return active;
        }
        Shell[] shells = getShells();
        for (int i = shells.length - 1; i >= 0; i--) {
            if (shells[i].isVisible() && shells[i].getParent() == null) {
                return shells[i];
            }
        }
        return getMainShell();
    }

    public static Shell getWebRecorderDialog() {
        return findDialog(WEB_RECORDER_DIALOG);
    }

    public static Shell getTestCaseSavingDialog() {
        return findDialog(TEST_CASE_SAVING_DIALOG);
    }

    public static Shell getTestObjectsSavingDialog() {
        return findDialog(TEST_OBJECTS_SAVING_DIALOG);
    }

    public static Shell getTestOpsIntegrationDialog() {
        return findDialog(TESTOPS_INTEGRATION_DIALOG);
    }

    private static Shell findDialog(String className) {
        for (Shell shell : getShells()) {
            Object data = shell.getData();
            if (data != null && data.getClass().getSimpleName().equals(className)) {
                return shell;
            }
        }
        return null;
    }
}
