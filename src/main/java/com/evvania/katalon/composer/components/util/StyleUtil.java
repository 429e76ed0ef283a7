package com.evvania.katalon.composer.components.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;

/**
 * Drawing settings of the toolkit's custom-painted widgets.
 */
public class StyleUtil {

    private StyleUtil() {
    }

    /**
     * Smooth shapes and text.
     */
    public static void setupGC(GC gc) {
        gc.setAntialias(SWT.ON);
        gc.setTextAntialias(SWT.ON);
        gc.setInterpolation(SWT.HIGH);
    }
}
