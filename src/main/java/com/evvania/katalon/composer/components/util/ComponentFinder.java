package com.evvania.katalon.composer.components.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.regex.Pattern;

import org.eclipse.e4.ui.model.application.ui.menu.MMenu;
import org.eclipse.e4.ui.model.application.ui.menu.MToolItem;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Decorations;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

/**
 * Finds widgets by the text a user sees on them (see {@link ComponentDataUtil#getAnyText}) and by
 * type, walking a widget's descendants in order: child controls, then items (tool items, tree items,
 * tabs, menu items), a tool item's drop-down menu and a shell's menu bar. Child shells are not
 * walked; they are found with {@link #findShell}.
 * <p>
 * A text to find matches exactly, or, written between slashes ("/Run.*&#47;"), as a regular
 * expression over the whole text.
 */
public class ComponentFinder {

    /** Data key of a shell's name, which {@link #findShell} matches as well as its title. */
    public static final String NAME_KEY = "name";

    /**
     * Looks up the shell of a tour step. The timer is that of the wait polling it, or null for a
     * direct look-up.
     */
    public interface DialogFinder {
        Shell find(Timer timer);
    }

    /**
     * Looks up a widget inside a shell.
     */
    public interface ControlFinder {
        Widget find(Shell shell);
    }

    /**
     * Prepares a found shell.
     */
    public interface DialogCallback {
        void call(Shell shell);
    }

    /**
     * Chooses widgets.
     */
    public interface WidgetFilter {
        boolean accept(Widget widget);
    }

    private ComponentFinder() {
    }

    public static WidgetFilter TypeFilter(Class<?> type) {
        return widget -> type.isInstance(widget);
    }

    public static WidgetFilter TextFilter(String text) {
        return widget -> matchesText(ComponentDataUtil.getNullableText(widget), text);
    }

    /**
     * Whether a widget's text matches the text to find: exactly, or as a /regex/.
     */
    public static boolean matchesText(String actual, String expected) {
        if (actual == null || expected == null) {
            return false;
        }
        if (expected.length() > 1 && expected.startsWith("/") && expected.endsWith("/")) {
            return Pattern.compile(expected.substring(1, expected.length() - 1), Pattern.DOTALL)
                    .matcher(actual)
                    .matches();
        }
        return actual.equals(expected);
    }

    public static Widget findByText(Widget root, String text) {
        return find(root, TextFilter(text));
    }

    public static List<Widget> findAllByText(Widget root, String text) {
        return findAll(root, TextFilter(text));
    }

    @SuppressWarnings("unchecked")
    public static <T> T findByType(Widget root, Class<T> type) {
        return (T) find(root, TypeFilter(type));
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> findAllByType(Widget root, Class<T> type) {
        return (List<T>) findAll(root, TypeFilter(type));
    }

    @SuppressWarnings("unchecked")
    public static <T> T findByTypeAndText(Widget root, Class<T> type, String text) {
        WidgetFilter typeFilter = TypeFilter(type);
        WidgetFilter textFilter = TextFilter(text);
        return (T) find(root, widget -> typeFilter.accept(widget) && textFilter.accept(widget));
    }

    /**
     * The first descendant the filter accepts, or null.
     */
    public static Widget find(Widget root, WidgetFilter filter) {
        if (ControlUtil.isDisposed(root)) {
            return null;
        }
        for (Widget child : getChildren(root)) {
            if (filter.accept(child)) {
                return child;
            }
            Widget found = find(child, filter);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Every descendant the filter accepts, in walking order. A missing root gives an empty list.
     */
    public static List<Widget> findAll(Widget root, WidgetFilter filter) {
        List<Widget> result = new ArrayList<>();
        collect(root, filter, result);
        return result;
    }

    private static void collect(Widget root, WidgetFilter filter, List<Widget> result) {
        if (ControlUtil.isDisposed(root)) {
            return;
        }
        for (Widget child : getChildren(root)) {
            if (filter.accept(child)) {
                result.add(child);
            }
            collect(child, filter, result);
        }
    }

    /**
     * The open shell whose title or name matches the text, preferring visible shells; null if
     * none.
     */
    public static Shell findShell(String text) {
        Shell hidden = null;
        for (Shell shell : ShellManager.getShells()) {
            Object name = shell.getData(NAME_KEY);
            if (matchesText(shell.getText(), text) || (name instanceof String && matchesText((String) name, text))) {
                if (shell.isVisible()) {
                    return shell;
                }
                if (hidden == null) {
                    hidden = shell;
                }
            }
        }
        return hidden;
    }

    private static List<Widget> getChildren(Widget widget) {
        List<Widget> children = new ArrayList<>();
        if (widget instanceof Composite) {
            Collections.addAll(children, ((Composite) widget).getChildren());
        }
        if (widget instanceof ToolBar) {
            Collections.addAll(children, ((ToolBar) widget).getItems());
        } else if (widget instanceof Tree) {
            Collections.addAll(children, ((Tree) widget).getItems());
        } else if (widget instanceof Table) {
            Collections.addAll(children, ((Table) widget).getItems());
        } else if (widget instanceof CTabFolder) {
            Collections.addAll(children, ((CTabFolder) widget).getItems());
        } else if (widget instanceof TabFolder) {
            Collections.addAll(children, ((TabFolder) widget).getItems());
        } else if (widget instanceof TreeItem) {
            Collections.addAll(children, ((TreeItem) widget).getItems());
        } else if (widget instanceof Menu) {
            Collections.addAll(children, ((Menu) widget).getItems());
        } else if (widget instanceof MenuItem) {
            addIfAlive(children, ((MenuItem) widget).getMenu());
        } else if (widget instanceof ToolItem) {
            addIfAlive(children, getDropDownMenu((ToolItem) widget));
        }
        if (widget instanceof Decorations) {
            addIfAlive(children, ((Decorations) widget).getMenuBar());
        }
        return children;
    }

    private static void addIfAlive(List<Widget> children, Widget widget) {
        if (!ControlUtil.isDisposed(widget)) {
            children.add(widget);
        }
    }

    /**
     * The menu of a drop-down tool item: the widget of the menu in the item's model element, which
     * the workbench renders when the arrow is clicked.
     */
    private static Menu getDropDownMenu(ToolItem item) {
        Object data = item.getData();
        Object model = data instanceof MToolItem ? data : null;
        if (model == null && data != null) {
            try {
                Method getModel = data.getClass().getMethod("getModel");
                model = getModel.invoke(data);
            } catch (ReflectiveOperationException | RuntimeException e) {
                return null;
            }
        }
        if (model instanceof MToolItem) {
            MMenu menu = ((MToolItem) model).getMenu();
            if (menu != null && menu.getWidget() instanceof Menu) {
                return (Menu) menu.getWidget();
            }
        }
        return null;
    }
}
