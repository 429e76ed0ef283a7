package com.evvania.katalon.composer.editor;

import jakarta.annotation.PostConstruct;

import java.io.IOException;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.widgets.Composite;

/**
 * The test object editor: the test object's file in its verification script editor.
 */
public class TestObjectPart extends VerificationScriptPart {

    @PostConstruct
    public void createControls(Composite parent, MPart part) throws IOException {
        createVerificationScriptEditor(parent, part);
    }
}
