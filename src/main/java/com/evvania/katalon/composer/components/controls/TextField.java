package com.evvania.katalon.composer.components.controls;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * The toolkit's single-line input field with a border and a placeholder. Style {@code SWT.LEFT}
 * (16384) asks for a masked (password) field.
 */
public class TextField extends Text {

    public TextField(Composite parent, int style) {
        super(parent, toTextStyle(style));
    }

    static int toTextStyle(int style) {
        int textStyle = SWT.SINGLE | SWT.BORDER | (style & ~SWT.LEFT);
        if ((style & SWT.LEFT) != 0) {
            textStyle |= SWT.PASSWORD;
        }
        return textStyle;
    }

    @Override
    protected void checkSubclass() {
        // a styled text field of this toolkit
    }
}
