/*
 * Reads the file of the entity stored under ENTITY_KEY in the part's transient data and shows its
 * text in a GroovyEditor that fills the parent. Subclasses call createVerificationScriptEditor
 * from their own creation method.
 */
package com.evvania.katalon.composer.editor;

import com.evvania.katalon.entity.file.FileEntity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.codehaus.groovy.eclipse.editor.GroovyEditor;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * An editor part with a verification script editor on its entity's file.
 */
public class VerificationScriptPart {

    protected GroovyEditor verificationScriptEditor;

    protected void createVerificationScriptEditor(Composite parent, MPart part) throws IOException {
        FileEntity entity = (FileEntity) part.getTransientData().get(EntityEditors.ENTITY_KEY);
        parent.setLayout(new FillLayout());
        // Files.readString decodes as UTF-8 and throws an IOException for a missing file or bytes
        // that are not valid UTF-8. The exception reaches the caller and no editor is created.
        verificationScriptEditor = new GroovyEditor(Files.readString(Paths.get(entity.getLocation())));
        verificationScriptEditor.createPartControl(parent);
    }
}
