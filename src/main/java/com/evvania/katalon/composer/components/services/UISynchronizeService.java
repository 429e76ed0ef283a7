/*
 * Runs code on the UI thread, using the calling thread's display when it has one and the default
 * display otherwise.
 */
package com.evvania.katalon.composer.components.services;

import org.eclipse.swt.widgets.Display;

/**
 * Runs code on the UI thread of the program's display.
 */
public class UISynchronizeService {

    private UISynchronizeService() {
    }

    private static Display getDisplay() {
        Display display = Display.getCurrent();
        return display != null ? display : Display.getDefault();
    }

    public static void asyncExec(Runnable runnable) {
        Display display = getDisplay();
        // With a disposed display the runnable is dropped without notice.
        if (!display.isDisposed()) {
            display.asyncExec(runnable);
        }
    }

    /**
     * Blocks the caller until the runnable has run on the UI thread.
     */
    public static void syncExec(Runnable runnable) {
        Display display = getDisplay();
        if (!display.isDisposed()) {
            display.syncExec(runnable);
        }
    }
}
