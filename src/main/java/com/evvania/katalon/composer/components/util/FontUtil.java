package com.evvania.katalon.composer.components.util;

import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;

/**
 * The toolkit's heading and body fonts, derived from the system font. Loaded on the UI thread.
 */
public class FontUtil {

    public static final Font H1 = derive(24, SWT.BOLD);

    public static final Font H2 = derive(20, SWT.BOLD);

    public static final Font H3 = derive(16, SWT.BOLD);

    public static final Font H4 = derive(14, SWT.NORMAL);

    private FontUtil() {
    }

    /**
     * The system font at the given height and style; the font lives as long as the display.
     */
    public static Font derive(int height, int style) {
        Display display = Display.getDefault();
        return FontDescriptor.createFrom(display.getSystemFont()).setHeight(height).setStyle(style)
                .createFont(display);
    }
}
