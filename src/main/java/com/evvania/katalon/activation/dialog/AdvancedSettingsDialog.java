package com.evvania.katalon.activation.dialog;

import org.eclipse.swt.widgets.Shell;

/**
 * The sign-in dialog's "Advanced settings": the proxy that sign-in and licence traffic goes through.
 */
public class AdvancedSettingsDialog extends ProxySettiingsDialog {

    public AdvancedSettingsDialog(Shell parentShell) {
        super(parentShell);
    }
}
