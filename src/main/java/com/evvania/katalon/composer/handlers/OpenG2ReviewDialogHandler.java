package com.evvania.katalon.composer.handlers;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.swt.program.Program;

/**
 * Opens the review form, where the user writes a review of the product, in the system's browser.
 */
@Creatable
public class OpenG2ReviewDialogHandler {

    public static final String REVIEW_URL = "https://www.g2.example/products/vendor-studio/take_survey";

    public void execute() {
        Program.launch(REVIEW_URL);
    }
}
