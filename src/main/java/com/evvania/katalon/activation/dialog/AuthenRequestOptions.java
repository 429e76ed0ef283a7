/*
 * Holds the options for an authentication request: a parent shell and three flags that start
 * false. The setters return this so calls can be chained.
 */
package com.evvania.katalon.activation.dialog;

import org.eclipse.swt.widgets.Shell;

public class AuthenRequestOptions {
    private boolean simpleMode;
    private Shell parentShell;
    private boolean keepLicense;
    private boolean keepOrganization;

    public Shell getParentShell() {
        return parentShell;
    }

    /**
     * Stores the shell exactly as given, including null.
     */
    public AuthenRequestOptions setParentShell(Shell parentShell) {
        this.parentShell = parentShell;
        return this;
    }

    public boolean isSimpleMode() {
        return simpleMode;
    }

    /**
     * None of the three flags can be switched back off; a fresh instance is needed to get the
     * default of false again.
     */
    public AuthenRequestOptions simpleMode() {
        this.simpleMode = true;
        return this;
    }

    public AuthenRequestOptions keepLicense() {
        this.keepLicense = true;
        return this;
    }

    public boolean shouldKeepLicense() {
        return keepLicense;
    }

    public AuthenRequestOptions keepOrganization() {
        this.keepOrganization = true;
        return this;
    }

    public boolean shouldKeepOrganization() {
        return keepOrganization;
    }
}
