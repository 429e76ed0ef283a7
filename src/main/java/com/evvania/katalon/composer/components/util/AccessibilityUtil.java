package com.evvania.katalon.composer.components.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleControlAdapter;
import org.eclipse.swt.accessibility.AccessibleControlEvent;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;

/**
 * Screen-reader names and roles, keyboard activation and focus marks of the toolkit's widgets.
 */
public class AccessibilityUtil {

    /** Data key that is true while a control has the keyboard focus. */
    public static final String FOCUSED_KEY = "AccessibilityUtil.focused";

    private AccessibilityUtil() {
    }

    /**
     * A composite that draws a focus ring around the link placed in it while the link has the
     * keyboard focus.
     */
    public static class LinkFocusRing {
        public final Composite ring;

        private Link link;

        LinkFocusRing(Composite ring) {
            this.ring = ring;
            ring.addPaintListener(e -> {
                if (link == null || link.isDisposed() || !link.isFocusControl()) {
                    return;
                }
                StyleUtil.setupGC(e.gc);
                e.gc.setForeground(ColorUtil.PRIMARY_COLOR);
                org.eclipse.swt.graphics.Rectangle area = ring.getClientArea();
                e.gc.drawRoundRectangle(0, 0, area.width - 1, area.height - 1, 4, 4);
            });
        }

        public void attachLink(Link link) {
            this.link = link;
            link.addListener(SWT.FocusIn, e -> ring.redraw());
            link.addListener(SWT.FocusOut, e -> ring.redraw());
        }
    }

    public static LinkFocusRing createLinkFocusRing(Composite parent) {
        return createLinkFocusRing(parent, 1, 2, 1, 2);
    }

    /**
     * A focus ring with the given space (top, right, bottom, left) between ring and link.
     */
    public static LinkFocusRing createLinkFocusRing(Composite parent, int top, int right, int bottom, int left) {
        Composite ring = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.marginTop = top;
        layout.marginRight = right;
        layout.marginBottom = bottom;
        layout.marginLeft = left;
        ring.setLayout(layout);
        if (parent.getLayout() instanceof GridLayout) {
            ring.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        }
        return new LinkFocusRing(ring);
    }

    /**
     * Marks the control as focused (data {@link #FOCUSED_KEY}) while it has the focus, and redraws
     * it so that its painter can show it.
     */
    public static void addFocusStateTracking(Control control) {
        if (ControlUtil.isDisposed(control)) {
            return;
        }
        control.addListener(SWT.FocusIn, e -> {
            control.setData(FOCUSED_KEY, true);
            control.redraw();
        });
        control.addListener(SWT.FocusOut, e -> {
            control.setData(FOCUSED_KEY, false);
            control.redraw();
        });
    }

    /**
     * Takes the control out of its parent's default Tab order.
     */
    public static void suppressTabTraversal(Control control) {
        if (ControlUtil.isDisposed(control) || control.getParent() == null) {
            return;
        }
        Composite parent = control.getParent();
        List<Control> tabList = new ArrayList<>(Arrays.asList(parent.getTabList()));
        if (tabList.remove(control)) {
            parent.setTabList(tabList.toArray(new Control[0]));
        }
    }

    public static void configureAccessibleLink(Link link, String name) {
        setAccessibleName(link, name);
        setAccessibleRole(link, ACC.ROLE_LINK);
    }

    /**
     * A canvas button that screen readers announce as a push button and that Enter or Space
     * clicks.
     */
    public static void configureAccessibleButton(Canvas button, String name) {
        setAccessibleName(button, name);
        setAccessibleRole(button, ACC.ROLE_PUSHBUTTON);
        addKeyboardActivation(button, () -> {
            Event event = new Event();
            button.notifyListeners(SWT.MouseUp, event);
        });
    }

    public static void setAccessibleName(Control control, String name) {
        if (ControlUtil.isDisposed(control)) {
            return;
        }
        control.getAccessible().addAccessibleListener(new AccessibleAdapter() {
            @Override
            public void getName(AccessibleEvent e) {
                e.result = name;
            }
        });
    }

    public static void setAccessibleRole(Control control, int role) {
        if (ControlUtil.isDisposed(control)) {
            return;
        }
        control.getAccessible().addAccessibleControlListener(new AccessibleControlAdapter() {
            @Override
            public void getRole(AccessibleControlEvent e) {
                e.detail = role;
            }
        });
    }

    /**
     * Runs the action when Enter or Space is pressed on the enabled control.
     */
    public static void addKeyboardActivation(Control control, Runnable action) {
        if (ControlUtil.isDisposed(control)) {
            return;
        }
        control.addListener(SWT.KeyDown, e -> {
            if ((e.character == SWT.CR || e.character == ' ' || e.keyCode == SWT.KEYPAD_CR) && control.isEnabled()) {
                action.run();
            }
        });
        control.addListener(SWT.Traverse, e -> {
            if (e.detail == SWT.TRAVERSE_RETURN) {
                e.doit = false;
            }
        });
    }

    public static boolean isTabTraverseEvent(Event event) {
        return event.type == SWT.Traverse
                && (event.detail == SWT.TRAVERSE_TAB_NEXT || event.detail == SWT.TRAVERSE_TAB_PREVIOUS);
    }

    /**
     * Disables (blocked) or enables the controls, skipping disposed ones.
     */
    public static void setControlsBlocked(Collection<? extends Control> controls, boolean blocked) {
        for (Control control : controls) {
            if (ControlUtil.isDisposed(control)) {
                continue;
            }
            if (control instanceof Canvas && control.getData(ComponentDataUtil.TEXT_KEY) != null) {
                ComponentUtil.setEnabledButton((Canvas) control, !blocked);
            } else {
                control.setEnabled(!blocked);
            }
        }
    }
}
