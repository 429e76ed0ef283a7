/*
 * Pairs a bordered text field with a Browse button that opens an open-file dialog set up from the
 * optional title, folder and filters, and puts a chosen path into the field. Text changes are
 * fired again as Modify on the composite itself, and an optional border is painted around both
 * children, in the focus colour while either child has focus.
 */
package com.evvania.katalon.composer.components.controls;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;

import com.evvania.katalon.composer.components.util.AccessibilityUtil;

/**
 * A file path field with a button that chooses the file in a file dialog. Edits of the path
 * (typed or chosen) fire Modify on the input itself.
 */
public class FileInput extends Composite {

    private final Text text;

    private final Button chooseFileButton;

    private String dialogTitle;

    private String filterPath;

    private String[] filterExtensions;

    private String[] filterNames;

    private int borderWidth;

    private Color focusBorderColor;

    public FileInput(Composite parent, int style) {
        super(parent, style);
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        setLayout(layout);

        text = new Text(this, SWT.SINGLE | SWT.BORDER);
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // The forwarded event is a new, empty Event, so listeners get no details of the edit and
        // must read getText().
        text.addListener(SWT.Modify, event -> notifyListeners(SWT.Modify, new org.eclipse.swt.widgets.Event()));

        chooseFileButton = new Button(this, SWT.PUSH);
        chooseFileButton.setText("Browse...");
        chooseFileButton.addListener(SWT.Selection, event -> chooseFile());

        // The frame is drawn on the composite itself, in the margin that setBorderWidth opens; a
        // width of 0 or less paints nothing.
        addPaintListener(e -> {
            if (borderWidth <= 0) {
                return;
            }
            boolean focused = text.isFocusControl() || chooseFileButton.isFocusControl();
            e.gc.setForeground(focused && focusBorderColor != null ? focusBorderColor
                    : getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
            e.gc.setLineWidth(borderWidth);
            // Width and height are reduced by the line width so the far edges stay within the
            // control; e.g. a size of 200x30 with width 2 gives drawRectangle(0, 0, 198, 28).
            e.gc.drawRectangle(0, 0, getSize().x - borderWidth, getSize().y - borderWidth);
        });
    }

    private void chooseFile() {
        FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
        if (dialogTitle != null) {
            dialog.setText(dialogTitle);
        }
        if (filterPath != null) {
            dialog.setFilterPath(filterPath);
        }
        if (filterExtensions != null) {
            dialog.setFilterExtensions(filterExtensions);
        }
        if (filterNames != null) {
            dialog.setFilterNames(filterNames);
        }
        // Null means the dialog was cancelled, and the current text stays as it is.
        String path = dialog.open();
        if (path != null) {
            // Setting the text fires Modify, which the listener above forwards to the composite's
            // listeners.
            text.setText(path);
        }
    }

    public String getText() {
        return text.getText();
    }

    public void setText(String value) {
        text.setText(value != null ? value : "");
    }

    /**
     * Each setter returns the input so calls can be chained, and takes effect the next time the
     * dialog opens.
     */
    public FileInput setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
        return this;
    }

    public FileInput setFilterPath(String filterPath) {
        this.filterPath = filterPath;
        return this;
    }

    public FileInput setFilterExtensions(String[] filterExtensions) {
        this.filterExtensions = filterExtensions;
        return this;
    }

    public FileInput setFilterNames(String[] filterNames) {
        this.filterNames = filterNames;
        return this;
    }

    public void setAccessibleName(String name) {
        AccessibilityUtil.setAccessibleName(text, name);
        AccessibilityUtil.setAccessibleName(chooseFileButton, name);
    }

    public Control getChooseFileButton() {
        return chooseFileButton;
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        GridLayout layout = (GridLayout) getLayout();
        // Margins equal to the border width leave room for the painted frame around the children.
        layout.marginWidth = borderWidth;
        layout.marginHeight = borderWidth;
        redraw();
    }

    public void setFocusBorderColor(Color focusBorderColor) {
        this.focusBorderColor = focusBorderColor;
        // Listeners are added on every call; their redraws let the paint listener switch between
        // the focus colour and the normal colour as focus moves.
        text.addListener(SWT.FocusIn, e -> redraw());
        text.addListener(SWT.FocusOut, e -> redraw());
        chooseFileButton.addListener(SWT.FocusIn, e -> redraw());
        chooseFileButton.addListener(SWT.FocusOut, e -> redraw());
    }

    @Override
    public boolean setFocus() {
        return text.setFocus();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The children are disabled as well, so neither the field nor the button takes input.
        super.setEnabled(enabled);
        text.setEnabled(enabled);
        chooseFileButton.setEnabled(enabled);
    }
}
