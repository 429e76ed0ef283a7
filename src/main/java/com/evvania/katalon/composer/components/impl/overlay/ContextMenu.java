package com.evvania.katalon.composer.components.impl.overlay;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

import com.evvania.katalon.composer.components.util.AnimationUtil;

/**
 * A popover menu next to a target that fades in on open and out on close.
 */
public abstract class ContextMenu extends Popover {

    public ContextMenu(Shell parent, Widget target, int style, int preferredPosition, boolean closeOnEscape) {
        super(parent, target, style, preferredPosition, closeOnEscape);
    }

    @Override
    public void fakeOpen() {
        AnimationUtil.fadeIn(this);
    }

    @Override
    public void fakeClose() {
        AnimationUtil.fadeOut(this);
    }
}
