/*
 * Provides a preference page that holds a single wrapping label and stores no values. A nested
 * handler opens the Preferences dialog directly on that page by its id. The handler queues the
 * dialog on the UI thread and gives it the main shell as parent.
 */
package com.evvania.katalon.composer.studioassist;

import com.evvania.katalon.composer.components.services.UISynchronizeService;
import com.evvania.katalon.composer.components.util.ShellManager;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * The "StudioAssist" page of the Preferences. The StudioAssist tool item opens the Preferences on it
 * ({@link OpenHandler}).
 */
public class StudioAssistPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

    /**
     * The handler finds the page by this string, so it must match the id the page is registered
     * under.
     */
    public static final String PAGE_ID = "com.evvania.katalon.preferences.studioAssist";

    @Override
    public void init(IWorkbench workbench) {
        // The page has nothing to save or reset, so the Defaults and Apply buttons are turned off.
        noDefaultAndApplyButton();
    }

    @Override
    protected Control createContents(Composite parent) {
        Label label = new Label(parent, SWT.WRAP);
        label.setText("StudioAssist, the AI assistant, helps you write and explain test scripts.");
        return label;
    }

    /**
     * Opens the Preferences on the StudioAssist page.
     */
    public static class OpenHandler {

        @Execute
        public void execute() {
            // asyncExec lets execute return at once and runs the dialog on the UI thread. The null
            // list of displayed ids leaves every page listed, and the last null passes no data to
            // the page.
            UISynchronizeService.asyncExec(() -> PreferencesUtil
                    .createPreferenceDialogOn(ShellManager.getMainShell(), PAGE_ID, null, null)
                    .open());
        }
    }
}
