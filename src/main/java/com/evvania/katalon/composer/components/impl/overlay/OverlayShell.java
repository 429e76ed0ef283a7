package com.evvania.katalon.composer.components.impl.overlay;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

/**
 * A borderless backdrop over the whole parent shell (or the primary monitor without one), made
 * translucent with {@link #setAlpha(int)}; dialogs opened on it sit above a dimmed window.
 */
public class OverlayShell extends Shell {

    public OverlayShell(Shell parent, int style) {
        super(parent, SWT.NO_TRIM | style);
        setBounds(parent != null && !parent.isDisposed() ? parent.getBounds()
                : getDisplay().getPrimaryMonitor().getBounds());
        if (parent != null) {
            parent.addListener(SWT.Resize, event -> {
                if (!isDisposed()) {
                    setBounds(parent.getBounds());
                }
            });
        }
    }

    @Override
    protected void checkSubclass() {
        // a backdrop shell of this toolkit
    }
}
