package com.evvania.katalon.composer.components.util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

/**
 * Click, submit, hover and option events of widgets, and the replacing of a widget's click action
 * while a tour points at it.
 */
public class ComponentEventUtil {

    private static final String ORIGINAL_CLICK_LISTENERS = "ComponentEventUtil.originalClickListeners";

    private static final String REPLACED_CLICK_LISTENER = "ComponentEventUtil.replacedClickListener";

    private static final String ORIGINAL_EVENT_LISTENERS = "ComponentEventUtil.originalEventListeners.";

    private static final String CLICK_COUNT = "ComponentEventUtil.clickCount";

    private static final String LAST_CLICK_TIME = "ComponentEventUtil.lastClickTime";

    private static final String SUBMIT_HANDLER = "ComponentEventUtil.submitHandler";

    private static final String MOUSE_TRACKER = "ComponentEventUtil.mouseTracker";

    private static final String MOUSE_ENTER_LISTENERS = "ComponentEventUtil.mouseEnterListeners";

    private static final String MOUSE_LEAVE_LISTENERS = "ComponentEventUtil.mouseLeaveListeners";

    /**
     * Called when the chosen option of an option group (radio buttons) changes.
     */
    public interface OptionChangeHandler {
        void onChange(Control control, Object option);
    }

    private ComponentEventUtil() {
    }

    /**
     * The event a click fires on the widget: Selection for buttons, items and links, else MouseUp.
     */
    public static int getClickEventType(Widget widget) {
        if (widget instanceof Button || widget instanceof ToolItem || widget instanceof MenuItem
                || widget instanceof Link) {
            return SWT.Selection;
        }
        return SWT.MouseUp;
    }

    /**
     * Calls the listener on each click of the widget (a missing widget is ignored). The event's
     * count is the number of clicks in a row, each within the double-click time of the one
     * before.
     */
    public static void onClick(Widget widget, Listener listener) {
        if (ControlUtil.isDisposed(widget) || listener == null) {
            return;
        }
        widget.addListener(getClickEventType(widget), event -> {
            event.count = countClick(widget, event);
            listener.handleEvent(event);
        });
    }

    private static int countClick(Widget widget, Event event) {
        long now = System.currentTimeMillis();
        Object last = widget.getData(LAST_CLICK_TIME);
        Object count = widget.getData(CLICK_COUNT);
        int clicks = 1;
        if (last instanceof Long && count instanceof Integer
                && now - (Long) last <= widget.getDisplay().getDoubleClickTime()) {
            clicks = (Integer) count + 1;
        }
        widget.setData(LAST_CLICK_TIME, now);
        widget.setData(CLICK_COUNT, clicks);
        return clicks;
    }

    /**
     * Runs the listener first on each click of the widget; the widget's own click action runs
     * after it unless the listener clears {@code event.doit}. {@link #restoreClickAction} undoes
     * this.
     */
    public static void replaceClickAction(Widget widget, Listener listener) {
        if (ControlUtil.isDisposed(widget)) {
            return;
        }
        int type = getClickEventType(widget);
        restoreClickAction(widget);
        Listener[] originals = widget.getListeners(type);
        for (Listener original : originals) {
            widget.removeListener(type, original);
        }
        Listener replacement = event -> {
            listener.handleEvent(event);
            if (!event.doit) {
                return;
            }
            for (Listener original : originals) {
                if (widget.isDisposed()) {
                    return;
                }
                original.handleEvent(event);
            }
        };
        widget.setData(ORIGINAL_CLICK_LISTENERS, originals);
        widget.setData(REPLACED_CLICK_LISTENER, replacement);
        widget.addListener(type, replacement);
    }

    /**
     * Gives the widget back the click action that {@link #replaceClickAction} replaced.
     */
    public static void restoreClickAction(Widget widget) {
        if (ControlUtil.isDisposed(widget) || !(widget.getData(ORIGINAL_CLICK_LISTENERS) instanceof Listener[])) {
            return;
        }
        int type = getClickEventType(widget);
        widget.removeListener(type, (Listener) widget.getData(REPLACED_CLICK_LISTENER));
        for (Listener original : (Listener[]) widget.getData(ORIGINAL_CLICK_LISTENERS)) {
            widget.addListener(type, original);
        }
        widget.setData(ORIGINAL_CLICK_LISTENERS, null);
        widget.setData(REPLACED_CLICK_LISTENER, null);
    }

    /**
     * Replaces the widget's listeners of the given event types with the listener.
     */
    public static void replaceEventListener(Widget widget, Listener listener, int[] types) {
        if (ControlUtil.isDisposed(widget)) {
            return;
        }
        for (int type : types) {
            Listener[] originals = widget.getListeners(type);
            for (Listener original : originals) {
                widget.removeListener(type, original);
            }
            widget.setData(ORIGINAL_EVENT_LISTENERS + type, originals);
            widget.addListener(type, listener);
        }
    }

    /**
     * Shows a drop-down menu under the arrow that was clicked ({@code event}) and runs onChosen
     * once one of its items is chosen.
     */
    public static void handleDropdownClick(Menu menu, Event event, Runnable onChosen) {
        if (ControlUtil.isDisposed(menu)) {
            return;
        }
        Listener chosen = new Listener() {
            @Override
            public void handleEvent(Event selection) {
                for (MenuItem item : menu.getItems()) {
                    item.removeListener(SWT.Selection, this);
                }
                onChosen.run();
            }
        };
        for (MenuItem item : menu.getItems()) {
            item.addListener(SWT.Selection, chosen);
        }
        if (event != null && event.widget instanceof ToolItem) {
            ToolItem item = (ToolItem) event.widget;
            Rectangle bounds = item.getBounds();
            Point location = item.getParent().toDisplay(bounds.x, bounds.y + bounds.height);
            menu.setLocation(location);
        }
        menu.setVisible(true);
    }

    /**
     * Calls the handler when Enter is pressed in the composite or one of its descendants, or when
     * a submit button inside it is clicked.
     */
    public static void onSubmit(Composite composite, Listener handler) {
        if (ControlUtil.isDisposed(composite)) {
            return;
        }
        composite.setData(SUBMIT_HANDLER, handler);
        Display display = composite.getDisplay();
        Listener filter = event -> {
            if (event.detail == SWT.TRAVERSE_RETURN && event.widget instanceof Control
                    && isDescendant((Control) event.widget, composite)) {
                event.doit = false;
                event.detail = SWT.TRAVERSE_NONE;
                handler.handleEvent(event);
            }
        };
        display.addFilter(SWT.Traverse, filter);
        composite.addDisposeListener(e -> display.removeFilter(SWT.Traverse, filter));
    }

    /**
     * Fires the submit handler of the nearest enclosing composite that has one.
     */
    public static void submit(Control control, Event event) {
        for (Control current = control; current != null; current = current.getParent()) {
            if (current.getData(SUBMIT_HANDLER) instanceof Listener) {
                ((Listener) current.getData(SUBMIT_HANDLER)).handleEvent(event);
                return;
            }
        }
    }

    private static boolean isDescendant(Control control, Composite ancestor) {
        for (Control current = control; current != null; current = current.getParent()) {
            if (current == ancestor) {
                return true;
            }
        }
        return false;
    }

    /**
     * Follows whether the pointer is over the control or any of its children, so that its enter
     * and leave listeners fire once for the whole control and not on each child.
     */
    public static void trackMouseState(Control control) {
        if (ControlUtil.isDisposed(control) || control.getData(MOUSE_TRACKER) != null) {
            return;
        }
        Display display = control.getDisplay();
        boolean[] hovering = { ControlUtil.isHovering(control) };
        Listener filter = event -> {
            if (control.isDisposed()) {
                return;
            }
            boolean now = ControlUtil.isHovering(control);
            if (now != hovering[0]) {
                hovering[0] = now;
                fire(control, now ? MOUSE_ENTER_LISTENERS : MOUSE_LEAVE_LISTENERS, now ? SWT.MouseEnter : SWT.MouseExit);
            }
        };
        control.setData(MOUSE_TRACKER, filter);
        for (int type : new int[] { SWT.MouseMove, SWT.MouseEnter, SWT.MouseExit }) {
            display.addFilter(type, filter);
        }
        control.addDisposeListener(e -> {
            for (int type : new int[] { SWT.MouseMove, SWT.MouseEnter, SWT.MouseExit }) {
                display.removeFilter(type, filter);
            }
        });
    }

    public static void onMouseEnter(Control control, Listener listener) {
        addTrackedListener(control, MOUSE_ENTER_LISTENERS, listener);
    }

    public static void onMouseLeave(Control control, Listener listener) {
        addTrackedListener(control, MOUSE_LEAVE_LISTENERS, listener);
    }

    @SuppressWarnings("unchecked")
    private static void addTrackedListener(Control control, String key, Listener listener) {
        if (ControlUtil.isDisposed(control)) {
            return;
        }
        trackMouseState(control);
        if (!(control.getData(key) instanceof List)) {
            control.setData(key, new ArrayList<Listener>());
        }
        ((List<Listener>) control.getData(key)).add(listener);
    }

    @SuppressWarnings("unchecked")
    private static void fire(Control control, String key, int type) {
        if (!(control.getData(key) instanceof List)) {
            return;
        }
        Event event = new Event();
        event.type = type;
        event.widget = control;
        event.display = control.getDisplay();
        for (Listener listener : new ArrayList<>((List<Listener>) control.getData(key))) {
            listener.handleEvent(event);
        }
    }
}
