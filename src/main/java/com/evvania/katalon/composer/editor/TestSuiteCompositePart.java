package com.evvania.katalon.composer.editor;

import jakarta.annotation.PostConstruct;

import java.io.IOException;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.widgets.Composite;

/**
 * The test suite editor: the suite's file in its script part.
 */
public class TestSuiteCompositePart {

    private FileEditorPart scriptPart;

    @PostConstruct
    public void createControls(Composite parent, MPart part) throws IOException {
        scriptPart = new FileEditorPart();
        scriptPart.createControls(parent, part);
    }
}
