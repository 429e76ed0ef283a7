package com.evvania.katalon.composer.components.util;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Widget;

/**
 * Walks the widget tree from a widget: {@code from(w).parent().firstChild().get()}. A step that
 * leads nowhere gives null at the end.
 */
public class ComponentSelector {

    private final Widget current;

    private ComponentSelector(Widget current) {
        this.current = current;
    }

    public static ComponentSelector from(Widget widget) {
        return new ComponentSelector(widget);
    }

    public ComponentSelector parent() {
        return new ComponentSelector(current instanceof Control ? ((Control) current).getParent() : null);
    }

    public ComponentSelector firstChild() {
        return children(0);
    }

    /**
     * The child control at the index.
     */
    public ComponentSelector children(int index) {
        if (current instanceof Composite && !current.isDisposed()) {
            Control[] children = ((Composite) current).getChildren();
            if (index >= 0 && index < children.length) {
                return new ComponentSelector(children[index]);
            }
        }
        return new ComponentSelector(null);
    }

    public Widget get() {
        return current;
    }
}
