package com.evvania.katalon.composer.components.controls;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A plain single-line input field. Style {@code SWT.LEFT} (16384) asks for a masked (password)
 * field, as for {@link TextField}.
 */
public class SimpleTextField extends Text {

    public SimpleTextField(Composite parent, int style) {
        super(parent, TextField.toTextStyle(style));
    }

    @Override
    protected void checkSubclass() {
        // a plain text field of this toolkit
    }
}
