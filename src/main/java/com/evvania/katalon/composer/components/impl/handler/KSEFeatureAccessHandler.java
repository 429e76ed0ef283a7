/*
 * Shows an information dialog with the given title and message over the active shell, run
 * synchronously on the current display's UI thread, or on the default display's when the caller
 * has no display.
 */
package com.evvania.katalon.composer.components.impl.handler;

import com.evvania.katalon.feature.KSEFeature;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Tells the user that a feature needs a licence that grants it.
 */
public class KSEFeatureAccessHandler {

    private KSEFeatureAccessHandler() {
    }

    public static void handleUnauthorizedAccess(KSEFeature feature, String title, String message) {
        Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
        display.syncExec(() -> MessageDialog.openInformation(display.getActiveShell(), title, message));
    }
}
