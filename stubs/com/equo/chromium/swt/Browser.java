package com.equo.chromium.swt;

import org.eclipse.swt.widgets.Composite;

/**
 * Stand-in for the embedded Chromium browser widget: the program's code asks for it by this name,
 * and it is SWT's own browser widget here (setUrl, close, location listeners and browser
 * functions are inherited).
 */
public class Browser extends org.eclipse.swt.browser.Browser {

    public Browser(Composite parent, int style) {
        super(parent, style);
    }

    @Override
    protected void checkSubclass() {
        // subclassing SWT's browser is intended here
    }
}
