package org.codehaus.groovy.eclipse.editor;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.part.EditorPart;

/**
 * Stand-in for Groovy-Eclipse's Groovy editor (outside code, not served): an editor part on SWT's StyledText, the
 * served text editor widget, holding a script's text to read and edit. Saving is left to the part that holds it.
 */
public class GroovyEditor extends EditorPart {

    private final String script;

    private StyledText text;

    public GroovyEditor(String script) {
        this.script = script;
    }

    @Override
    public void createPartControl(Composite parent) {
        text = new StyledText(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        text.setText(script);
    }

    @Override
    public void setFocus() {
        text.setFocus();
    }

    @Override
    public void init(IEditorSite site, IEditorInput input) {
        setSite(site);
        setInput(input);
    }

    @Override
    public void doSave(IProgressMonitor monitor) {
    }

    @Override
    public void doSaveAs() {
    }

    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }
}
