package com.evvania.katalon.composer.editor;

import com.evvania.katalon.composer.testsuite.TestSuitePart;
import com.evvania.katalon.entity.testsuite.TestSuiteEntity;

import jakarta.annotation.PostConstruct;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.widgets.Composite;

/**
 * The test suite editor: its test cases and execution information, and the suite's file in its script part.
 */
public class TestSuiteCompositePart {

    private FileEditorPart scriptPart;

    @PostConstruct
    public void createControls(Composite parent, MPart part) throws Exception {
        new TestSuitePart(parent, (TestSuiteEntity) part.getTransientData().get(EntityEditors.ENTITY_KEY));
        scriptPart = new FileEditorPart();
        scriptPart.createControls(parent, part);
    }
}
