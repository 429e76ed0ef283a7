package com.evvania.katalon.activation.dialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Moves the keyboard focus of a shell through a given order of controls: Tab and the arrow keys go to
 * the next one, Shift+Tab (when the dialog allows it, see {@link BaseModernDialog#SHIFT_TAB_NAVIGATION})
 * and the arrow keys back to the previous one. Disposed, hidden and disabled controls are skipped.
 */
public class KeyboardNavigationHelper {

    private final Shell shell;

    private final List<Control> tabOrder = new ArrayList<>();

    public KeyboardNavigationHelper(Shell shell) {
        this.shell = shell;
    }

    public void setTabOrder(Collection<Control> controls) {
        tabOrder.clear();
        tabOrder.addAll(controls);
    }

    public void installTraverseFilter() {
        Display display = shell.getDisplay();
        Listener filter = this::handleTraverse;
        display.addFilter(SWT.Traverse, filter);
        shell.addDisposeListener(event -> display.removeFilter(SWT.Traverse, filter));
    }

    public void setInitialFocus(Control control) {
        if (control != null && !control.isDisposed()) {
            control.setFocus();
        }
    }

    private void handleTraverse(Event event) {
        if (!(event.widget instanceof Control control) || control.isDisposed() || control.getShell() != shell) {
            return;
        }
        int step;
        switch (event.detail) {
            case SWT.TRAVERSE_TAB_NEXT -> step = 1;
            case SWT.TRAVERSE_ARROW_NEXT, SWT.TRAVERSE_ARROW_PREVIOUS -> {
                // arrows that the control uses itself (e.g. to move a text's caret) stay with it
                if (!event.doit) {
                    return;
                }
                step = event.detail == SWT.TRAVERSE_ARROW_NEXT ? 1 : -1;
            }
            case SWT.TRAVERSE_TAB_PREVIOUS -> {
                if (!Boolean.TRUE.equals(shell.getData(BaseModernDialog.SHIFT_TAB_NAVIGATION))) {
                    return;
                }
                step = -1;
            }
            default -> {
                return;
            }
        }
        event.doit = false;
        event.detail = SWT.TRAVERSE_NONE;
        Control next = next(control, step);
        if (next != null) {
            next.setFocus();
        }
    }

    private Control next(Control current, int step) {
        int size = tabOrder.size();
        int index = indexOf(current);
        for (int i = 1; i <= size; i++) {
            int candidateIndex = index < 0 ? (step > 0 ? i - 1 : size - i) : Math.floorMod(index + step * i, size);
            Control candidate = tabOrder.get(candidateIndex);
            if (candidate != null && !candidate.isDisposed() && candidate.isVisible() && candidate.isEnabled()) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * The position of the control, or of the ordered control that holds it (e.g. the text of a file
     * input).
     */
    private int indexOf(Control control) {
        for (Control current = control; current != null; current = current.getParent()) {
            int index = tabOrder.indexOf(current);
            if (index >= 0) {
                return index;
            }
        }
        return -1;
    }
}
