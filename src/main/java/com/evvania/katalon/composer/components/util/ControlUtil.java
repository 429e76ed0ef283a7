/*
 * Null-safe checks on SWT widgets: whether a widget is gone, and whether the mouse pointer lies
 * over a visible control in display coordinates.
 */
package com.evvania.katalon.composer.components.util;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/**
 * Null-safe widget state checks.
 */
public class ControlUtil {

    private ControlUtil() {
    }

    /**
     * A missing widget counts as disposed.
     */
    public static boolean isDisposed(Widget widget) {
        return widget == null || widget.isDisposed();
    }

    /**
     * Whether the mouse pointer is over the visible control.
     */
    public static boolean isHovering(Control control) {
        // Null, disposed or hidden controls count as not hovered.
        if (isDisposed(control) || !control.isVisible()) {
            return false;
        }
        Display display = control.getDisplay();
        Point cursor = display.getCursorLocation();
        // A shell's bounds are already in display coordinates. Any other control's bounds are
        // relative to its parent, so they are mapped to the display before comparing with the
        // cursor.
        Rectangle bounds = control instanceof Shell ? control.getBounds()
                : display.map(control.getParent(), null, control.getBounds());
        return bounds.contains(cursor);
    }
}
