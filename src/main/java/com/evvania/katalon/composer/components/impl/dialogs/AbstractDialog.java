package com.evvania.katalon.composer.components.impl.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Base of the toolkit's dialogs: the shell's title is {@link #getDialogTitle()}, the dialog area is
 * what {@link #createDialogContainer(Composite)} builds, and after the contents exist the hooks
 * {@link #registerControlModifyListeners()}, {@link #setInput()} and {@link #adjustLayout()} run in
 * that order.
 */
public abstract class AbstractDialog extends Dialog {

    private final boolean resizable;

    public AbstractDialog(Shell parentShell, boolean resizable) {
        super(parentShell);
        this.resizable = resizable;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        String title = getDialogTitle();
        if (title != null) {
            newShell.setText(title);
        }
    }

    @Override
    protected boolean isResizable() {
        return resizable;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        GridLayout layout = (GridLayout) area.getLayout();
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        Control container = createDialogContainer(area);
        if (container != null && container.getLayoutData() == null) {
            container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        }
        return area;
    }

    @Override
    protected Control createContents(Composite parent) {
        Control contents = super.createContents(parent);
        registerControlModifyListeners();
        setInput();
        adjustLayout();
        return contents;
    }

    /**
     * Builds the dialog's content in the dialog area.
     */
    protected abstract Control createDialogContainer(Composite parent);

    /**
     * The shell's title; null keeps the default.
     */
    public String getDialogTitle() {
        return null;
    }

    protected void registerControlModifyListeners() {
    }

    protected void setInput() {
    }

    protected void adjustLayout() {
    }
}
