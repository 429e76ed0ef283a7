package com.evvania.katalon.composer.components.controls;

import java.util.Arrays;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * A combo box of text options.
 */
public class SimpleComboBox extends Combo {

    public SimpleComboBox(Composite parent, int style) {
        super(parent, style);
    }

    /**
     * Selects the option with the text, if there is one.
     */
    public void select(String option) {
        int index = Arrays.asList(getItems()).indexOf(option);
        if (index >= 0) {
            select(index);
        }
    }

    @Override
    protected void checkSubclass() {
        // a combo box of this toolkit
    }
}
