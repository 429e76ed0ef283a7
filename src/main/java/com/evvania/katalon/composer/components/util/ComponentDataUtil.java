package com.evvania.katalon.composer.components.util;

import org.eclipse.e4.ui.model.application.ui.MUILabel;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Decorations;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

/**
 * Reads the text a user sees on a widget, including the toolkit's own canvas buttons and the
 * label of the part or tab a composite stands for.
 */
public class ComponentDataUtil {

    /** Data key under which the toolkit's custom widgets keep their text. */
    public static final String TEXT_KEY = "text";

    /** Data key under which the E4 renderers keep a widget's model element. */
    public static final String MODEL_ELEMENT_KEY = "modelElement";

    private ComponentDataUtil() {
    }

    /**
     * The text of a custom (Canvas) button, or null.
     */
    public static String getText(Widget widget) {
        if (widget == null || widget.isDisposed()) {
            return null;
        }
        Object text = widget.getData(TEXT_KEY);
        return text instanceof String ? (String) text : null;
    }

    /**
     * The visible text of any widget: its own text, a custom widget's text, a menu's item text, or
     * for a composite the label of the part or tab it is the content of. Never null.
     */
    public static String getAnyText(Widget widget) {
        String text = getNullableText(widget);
        return text != null ? text : "";
    }

    static String getNullableText(Widget widget) {
        if (widget == null || widget.isDisposed()) {
            return null;
        }
        String custom = getText(widget);
        if (custom != null) {
            return custom;
        }
        if (widget instanceof Decorations) {
            return ((Decorations) widget).getText();
        }
        if (widget instanceof Item) {
            return ((Item) widget).getText();
        }
        if (widget instanceof Button) {
            return ((Button) widget).getText();
        }
        if (widget instanceof Label) {
            return ((Label) widget).getText();
        }
        if (widget instanceof CLabel) {
            return ((CLabel) widget).getText();
        }
        if (widget instanceof Link) {
            return ((Link) widget).getText();
        }
        if (widget instanceof Text) {
            return ((Text) widget).getText();
        }
        if (widget instanceof Combo) {
            return ((Combo) widget).getText();
        }
        if (widget instanceof Group) {
            return ((Group) widget).getText();
        }
        if (widget instanceof Menu) {
            Menu menu = (Menu) widget;
            if (menu.getParentItem() != null) {
                return menu.getParentItem().getText();
            }
            return getModelLabel(menu);
        }
        if (widget instanceof Composite && !(widget instanceof Canvas)) {
            return getCompositeLabel((Composite) widget);
        }
        return getModelLabel(widget);
    }

    /**
     * A composite's text is the label of the part (or other labelled model element) it renders,
     * or the text of the tab that shows it.
     */
    private static String getCompositeLabel(Composite composite) {
        String modelLabel = getModelLabel(composite);
        if (modelLabel != null) {
            return modelLabel;
        }
        Composite parent = composite.getParent();
        if (parent instanceof CTabFolder) {
            for (CTabItem item : ((CTabFolder) parent).getItems()) {
                if (item.getControl() == composite) {
                    return item.getText();
                }
            }
        }
        if (parent instanceof TabFolder) {
            for (TabItem item : ((TabFolder) parent).getItems()) {
                if (item.getControl() == composite) {
                    return item.getText();
                }
            }
        }
        return null;
    }

    private static String getModelLabel(Widget widget) {
        Object model = widget.getData(MODEL_ELEMENT_KEY);
        if (model instanceof MUILabel) {
            return ((MUILabel) model).getLocalizedLabel();
        }
        return null;
    }

    public static void copyToClipboard(String text) {
        Clipboard clipboard = new Clipboard(Display.getCurrent());
        try {
            clipboard.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
        } finally {
            clipboard.dispose();
        }
    }
}
