package com.evvania.katalon.composer.editor;

import com.evvania.katalon.entity.file.FileEntity;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.codehaus.groovy.eclipse.editor.GroovyEditor;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * The editor of a plain file of the project (feature file, Groovy script): the file's text in a script editor.
 */
public class FileEditorPart {

    private GroovyEditor groovyEditor;

    @PostConstruct
    public void createControls(Composite parent, MPart part) throws IOException {
        FileEntity file = (FileEntity) part.getTransientData().get(EntityEditors.ENTITY_KEY);
        parent.setLayout(new FillLayout());
        groovyEditor = new GroovyEditor(Files.readString(Paths.get(file.getLocation())));
        groovyEditor.createPartControl(parent);
    }
}
