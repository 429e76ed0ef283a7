/*
 * Builds fonts from a control's current font through JFace font descriptors and sets them on it,
 * and spreads mouse listeners over a control's whole widget tree. Each font made here is disposed
 * by a dispose listener added to the control that received it.
 */
package com.evvania.katalon.composer.components.impl.util;

import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Fonts and listeners of controls. A font set here is disposed with its control.
 */
public class ControlUtils {

    private ControlUtils() {
    }

    public static void setFontSize(Control control, int height) {
        applyFont(control, FontDescriptor.createFrom(control.getFont()).setHeight(height));
    }

    public static void setFontStyle(Control control, int style, int height) {
        FontDescriptor descriptor = FontDescriptor.createFrom(control.getFont()).setStyle(style);
        // A height of zero or less keeps the current font's height, so only the style changes.
        if (height > 0) {
            descriptor = descriptor.setHeight(height);
        }
        applyFont(control, descriptor);
    }

    public static void setFontToBeBold(Control control) {
        applyFont(control, FontDescriptor.createFrom(control.getFont()).setStyle(SWT.BOLD));
    }

    /**
     * The control owns the font: the listener disposes it when the control is disposed, not when a
     * later call sets another font.
     */
    private static void applyFont(Control control, FontDescriptor descriptor) {
        Font font = descriptor.createFont(control.getDisplay());
        control.setFont(font);
        control.addDisposeListener(e -> font.dispose());
    }

    /**
     * Adds the listener to the control and every descendant.
     */
    public static void recursivelyAddMouseListener(Control control, MouseListener listener) {
        control.addMouseListener(listener);
        // Children are read only at this moment, so controls added afterwards do not get the
        // listener.
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                recursivelyAddMouseListener(child, listener);
            }
        }
    }

    public static void recursivelyAddMouseTrackListener(Control control, MouseTrackListener listener) {
        control.addMouseTrackListener(listener);
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                recursivelyAddMouseTrackListener(child, listener);
            }
        }
    }
}
