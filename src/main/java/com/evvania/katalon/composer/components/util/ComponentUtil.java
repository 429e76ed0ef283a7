/*
 * Static helpers that measure, lay out, show, colour and label SWT controls for the rest of the
 * toolkit. Geometry helpers map widget bounds into display or shell coordinates. Layout helpers
 * change GridData or GridLayout fields and then lay out again. Message helpers colour a Link or
 * Label, set its text, show it and can grow its shell. getGridData installs a new GridData on a
 * control whose parent uses a GridLayout, so several helpers can attach layout data as a side
 * effect.
 */
package com.evvania.katalon.composer.components.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

import com.evvania.katalon.composer.components.controls.SimpleComboBox;

/**
 * Geometry, visibility, texts and links of widgets.
 */
public class ComponentUtil {

    /** Data key of a control's border width, drawn by the toolkit's painters. */
    public static final String BORDER_WIDTH_KEY = "ComponentUtil.borderWidth";

    /** Data key of a control's border colour while it has the focus. */
    public static final String FOCUS_BORDER_COLOR_KEY = "ComponentUtil.focusBorderColor";

    /**
     * Captures an http or https URL up to whitespace, a quote or an angle bracket; the lookbehind
     * skips a URL right after href=" so an existing anchor's target is not wrapped again.
     */
    private static final Pattern URL = Pattern.compile("(?<!href=\")(https?://[^\\s<>\"]+)");

    private static final int DEFAULT_TAB_NAV_HEIGHT = 28;

    private ComponentUtil() {
    }

    /**
     * Scales a size in pixels at 96 DPI to the display's resolution.
     */
    public static int applyZoom(int value) {
        // Display.getCurrent is null off the UI thread, so the default display is used instead.
        Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
        // Scales by horizontal DPI over 96 and rounds: at 96 DPI a value stays the same, and at
        // 144 DPI a value of 20 becomes 30.
        return Math.round(value * display.getDPI().x / 96f);
    }

    public static int applyScaleFactor(int value) {
        return applyZoom(value);
    }

    /**
     * Opens the URL in the system browser.
     */
    public static void triggerLink(String url) {
        Program.launch(url);
    }

    /**
     * Turns the plain URLs of a text into links for a {@link Link}.
     */
    public static String autoWrapLinks(String text) {
        // A null text gives an empty string rather than null, so the result can go straight to a
        // Link.
        if (text == null) {
            return "";
        }
        Matcher matcher = URL.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            matcher.appendReplacement(result,
                    Matcher.quoteReplacement("<a href=\"" + matcher.group(1) + "\">" + matcher.group(1) + "</a>"));
        }
        // Copies the text after the last URL, or the whole text when there is none.
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * The widget's area in display coordinates. A shell gives its client area.
     */
    public static Rectangle getScreenArea(Widget widget) {
        // Disposed or null widgets give null, as do widget types not matched below.
        if (ControlUtil.isDisposed(widget)) {
            return null;
        }
        Display display = widget.getDisplay();
        if (widget instanceof Shell) {
            Shell shell = (Shell) widget;
            // The client area is in the shell's own coordinates, so mapping from the shell gives
            // its display position.
            return display.map(shell, null, shell.getClientArea());
        }
        // Bounds of a control or item are relative to its parent, hence each mapping from the
        // parent into display coordinates.
        if (widget instanceof Control) {
            Control control = (Control) widget;
            return display.map(control.getParent(), null, control.getBounds());
        }
        if (widget instanceof ToolItem) {
            ToolItem item = (ToolItem) widget;
            return display.map(item.getParent(), null, item.getBounds());
        }
        if (widget instanceof TreeItem) {
            TreeItem item = (TreeItem) widget;
            return display.map(item.getParent(), null, item.getBounds());
        }
        if (widget instanceof TableItem) {
            TableItem item = (TableItem) widget;
            return display.map(item.getParent(), null, item.getBounds());
        }
        if (widget instanceof CTabItem) {
            CTabItem item = (CTabItem) widget;
            return display.map(item.getParent(), null, item.getBounds());
        }
        if (widget instanceof TabItem) {
            TabItem item = (TabItem) widget;
            return display.map(item.getParent(), null, item.getBounds());
        }
        return null;
    }

    /**
     * The widget's area relative to the shell's client area.
     */
    public static Rectangle getScreenArea(Widget widget, Shell shell) {
        Rectangle area = getScreenArea(widget);
        // Without a live shell the display-based area is returned unchanged, and a null area stays
        // null.
        if (area == null || ControlUtil.isDisposed(shell)) {
            return area;
        }
        // Mapping from the display (null) into the shell makes the rectangle relative to the
        // shell's client area.
        return widget.getDisplay().map(null, shell, area);
    }

    /**
     * The height of the tab row of the workbench's tab folders.
     */
    public static int getTabNavHeight() {
        // Uses the tab height of the CTabFolder that ComponentFinder finds under the main shell;
        // without one, the 28-pixel default is scaled to the display.
        CTabFolder folder = ComponentFinder.findByType(ShellManager.getMainShell(), CTabFolder.class);
        return folder != null ? folder.getTabHeight() : applyZoom(DEFAULT_TAB_NAV_HEIGHT);
    }

    /**
     * Gives every child control the width of the widest.
     */
    public static void adjustChildrenWidth(Composite composite) {
        adjustChildrenWidth(composite, true);
    }

    /**
     * Gives every child control the width of the widest; with relayout, lays the composite out
     * again.
     */
    public static void adjustChildrenWidth(Composite composite, boolean relayout) {
        if (ControlUtil.isDisposed(composite)) {
            return;
        }
        // The first pass finds the widest preferred width. An empty composite leaves it at 0 and
        // gives the second pass nothing to change.
        int width = 0;
        for (Control child : composite.getChildren()) {
            width = Math.max(width, child.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
        }
        for (Control child : composite.getChildren()) {
            // Children in a grid-laid-out parent get a new GridData here if they lack one;
            // children of other layouts are skipped.
            GridData data = getGridData(child);
            if (data != null) {
                data.widthHint = width;
            }
        }
        if (relayout) {
            // The hints only take effect after a layout, so callers that pass false must lay out
            // themselves.
            composite.layout(true, true);
        }
    }

    public static void gridFillVertical(Composite composite, boolean grab) {
        // Changes the composite's own layout data in its parent, and does nothing when that data
        // is null.
        GridData data = getGridData(composite);
        if (data != null) {
            data.verticalAlignment = SWT.FILL;
            data.grabExcessVerticalSpace = grab;
        }
    }

    public static void hide(Control control) {
        setVisible(control, false);
    }

    public static void show(Control control) {
        setVisible(control, true);
    }

    /**
     * Shows or hides the control; a hidden control takes no room in its grid.
     */
    public static void setVisible(Control control, boolean visible) {
        if (ControlUtil.isDisposed(control)) {
            return;
        }
        control.setVisible(visible);
        GridData data = getGridData(control);
        if (data != null) {
            // Without exclude, a hidden control would still hold its cell in the grid.
            data.exclude = !visible;
        }
        // Lays out with changed and all set, so cached sizes of the parent's descendants are
        // computed again.
        control.getParent().layout(true, true);
    }

    public static void select(SimpleComboBox comboBox, String option) {
        comboBox.select(option);
    }

    public static void setBorderWidth(Control control, int width) {
        // Stored as widget data; the redraw makes the new width show at once.
        control.setData(BORDER_WIDTH_KEY, width);
        control.redraw();
    }

    public static void setFocusBorderColor(Control control, Color color) {
        control.setData(FOCUS_BORDER_COLOR_KEY, color);
        control.redraw();
    }

    /**
     * Enables or disables a canvas button, which then paints itself in its disabled colours.
     */
    public static void setEnabledButton(Canvas button, boolean enabled) {
        if (ControlUtil.isDisposed(button)) {
            return;
        }
        button.setEnabled(enabled);
        button.redraw();
    }

    public static void setMargin(Composite composite, int marginWidth, int marginHeight) {
        // Only a GridLayout is changed and no layout is run, so the new margins show on the
        // composite's next layout.
        if (composite.getLayout() instanceof GridLayout) {
            GridLayout layout = (GridLayout) composite.getLayout();
            layout.marginWidth = marginWidth;
            layout.marginHeight = marginHeight;
        }
    }

    /**
     * Selects the radio button of the group whose data is the option.
     */
    public static void setRadioOption(Composite group, Object option) {
        for (Control child : group.getChildren()) {
            // Only radio buttons are touched. Each is selected exactly when its data equals the
            // option, so a null option clears every radio.
            if (child instanceof Button && (child.getStyle() & SWT.RADIO) != 0) {
                ((Button) child).setSelection(option != null && option.equals(child.getData()));
            }
        }
        // The group keeps the chosen option as its own data.
        group.setData(option);
    }

    /**
     * Moves the control to the index in its parent's Tab order.
     */
    public static void setTabIndex(Control control, int index) {
        Composite parent = control.getParent();
        List<Control> tabList = new ArrayList<>(Arrays.asList(parent.getTabList()));
        // Removing first keeps the control from appearing twice; a control not yet in the tab list
        // is simply added.
        tabList.remove(control);
        // The index is clamped to the list: with three entries, removal leaves two, so index 5
        // becomes 2 (the end) and -1 becomes 0.
        tabList.add(Math.min(Math.max(index, 0), tabList.size()), control);
        parent.setTabList(tabList.toArray(new Control[0]));
    }

    public static void setText(Link link, String text) {
        link.setText(text != null ? text : "");
    }

    /**
     * Sets the text a canvas button paints.
     */
    public static void setTitle(Canvas button, String text) {
        button.setData(ComponentDataUtil.TEXT_KEY, text);
        button.redraw();
    }

    public static void setChildrenBackgroundColor(Composite composite, Color color) {
        composite.setBackground(color);
        // Recurses into nested composites; each recursive call sets that composite's own
        // background first.
        for (Control child : composite.getChildren()) {
            if (child instanceof Composite) {
                setChildrenBackgroundColor((Composite) child, color);
            } else {
                child.setBackground(color);
            }
        }
    }

    /**
     * Shows an error message in the link; with relayout, the shell grows to fit it.
     */
    public static void showError(Link link, String message, boolean relayout) {
        showMessage(link, message, ColorUtil.getTextErrorColor(), relayout);
    }

    public static void showSuccess(Link link, String message, boolean relayout) {
        showMessage(link, message, getSuccessColor(), relayout);
    }

    public static void showError(Label label, String message) {
        showMessage(label, message, ColorUtil.getTextErrorColor(), false);
    }

    public static void showSuccess(Label label, String message) {
        showMessage(label, message, getSuccessColor(), false);
    }

    private static Color getSuccessColor() {
        return ColorUtil.getColor("#2E7D32");
    }

    /**
     * Disposed or null controls are ignored. Only a Link or Label gets the text; other controls
     * get only the colour and are shown.
     */
    private static void showMessage(Control control, String message, Color color, boolean relayout) {
        if (ControlUtil.isDisposed(control)) {
            return;
        }
        control.setForeground(color);
        if (control instanceof Link) {
            ((Link) control).setText(message != null ? message : "");
        } else if (control instanceof Label) {
            ((Label) control).setText(message != null ? message : "");
        }
        // show clears exclude and lays out the parent, so a message control that was hidden takes
        // its grid cell again.
        show(control);
        if (relayout) {
            Shell shell = control.getShell();
            // Measures the height needed at the current width, and the shell only grows. Example:
            // a 400x300 shell whose content needs 340 becomes 400x340; one needing 280 stays 300
            // high.
            Point size = shell.computeSize(shell.getSize().x, SWT.DEFAULT);
            if (size.y > shell.getSize().y) {
                shell.setSize(shell.getSize().x, size.y);
            }
            shell.layout(true, true);
        }
    }

    private static GridData getGridData(Control control) {
        if (control.getLayoutData() instanceof GridData) {
            return (GridData) control.getLayoutData();
        }
        // A control in a GridLayout parent gets a new default GridData, replacing any non-grid
        // layout data. Otherwise the result is null, and callers then skip the change.
        if (control.getParent() != null && control.getParent().getLayout() instanceof GridLayout) {
            GridData data = new GridData();
            control.setLayoutData(data);
            return data;
        }
        return null;
    }
}
