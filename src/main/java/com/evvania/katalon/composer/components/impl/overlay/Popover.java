package com.evvania.katalon.composer.components.impl.overlay;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

import com.evvania.katalon.composer.components.util.ColorUtil;
import com.evvania.katalon.composer.components.util.ComponentUtil;
import com.evvania.katalon.composer.components.util.ControlUtil;

/**
 * A borderless shell shown next to a target widget. Its content is built by
 * {@link #createInnerContent(Composite)} when it first opens (not in the constructor, so a
 * subclass's injected fields are there by then). It is placed on the preferred side of the target
 * (SWT.BOTTOM, TOP, LEFT, RIGHT; bits may be combined) where it fits in the parent shell, or where
 * a {@link DialogPositionProvider} says.
 * <p>
 * Coordinates given to and returned by the position provider are relative to the parent shell's
 * client area.
 */
public abstract class Popover extends Shell {

    /**
     * Places the popover: args are the best area found for it, its own bounds and the target's
     * area, all Rectangles; the result is its top-left corner.
     */
    public interface DialogPositionProvider {
        Point getLocation(Shell parent, Object[] args);
    }

    protected static final int GAP = 8;

    private final Shell parentShell;

    private final Widget target;

    private final int preferredPosition;

    private final boolean closeOnEscape;

    private DialogPositionProvider positionProvider;

    private Listener onClose;

    private Composite content;

    public Popover(Shell parent, Widget target, int style, int preferredPosition, boolean closeOnEscape) {
        super(parent, SWT.NO_TRIM | SWT.TOOL | style);
        this.parentShell = parent;
        this.target = target;
        this.preferredPosition = preferredPosition;
        this.closeOnEscape = closeOnEscape;
        FillLayout layout = new FillLayout();
        layout.marginWidth = 1;
        layout.marginHeight = 1;
        setLayout(layout);
        setBackground(ColorUtil.themeColor("#D5D8DD", "#3C3F41"));
        addListener(SWT.Traverse, event -> {
            if (event.detail == SWT.TRAVERSE_ESCAPE) {
                event.doit = false;
                if (this.closeOnEscape) {
                    close();
                }
            }
        });
    }

    @Override
    protected void checkSubclass() {
        // a popover shell of this toolkit
    }

    protected abstract void createInnerContent(Composite parent);

    /**
     * Builds the content on the first call, places the popover and shows it.
     */
    @Override
    public void open() {
        if (isDisposed()) {
            return;
        }
        if (content == null) {
            content = new Composite(this, SWT.NONE);
            content.setBackground(ColorUtil.themeColor(ColorUtil.getWhiteBackgroundColor(),
                    ColorUtil.getBlackBackgroundColor()));
            content.setBackgroundMode(SWT.INHERIT_FORCE);
            GridLayout layout = new GridLayout();
            layout.marginWidth = 0;
            layout.marginHeight = 0;
            content.setLayout(layout);
            createInnerContent(content);
        }
        pack();
        reposition();
        fakeOpen();
    }

    /**
     * Shows the popover; subclasses may animate it.
     */
    public void fakeOpen() {
        setVisible(true);
    }

    /**
     * Closes the popover; subclasses may animate it.
     */
    public void fakeClose() {
        closeImmediately();
    }

    @Override
    public void close() {
        if (!isDisposed()) {
            fakeClose();
        }
    }

    public void closeImmediately() {
        if (!isDisposed()) {
            dispose();
        }
    }

    public Listener getOnClose() {
        return onClose;
    }

    public void setPositionProvider(DialogPositionProvider positionProvider) {
        this.positionProvider = positionProvider;
    }

    public Widget getTarget() {
        return target;
    }

    /**
     * Places the popover next to its target, or centred in the parent shell without one.
     */
    public void reposition() {
        if (isDisposed() || ControlUtil.isDisposed(parentShell)) {
            return;
        }
        Rectangle parentArea = parentShell.getClientArea();
        Point size = getSize();
        Rectangle popoverBounds = new Rectangle(0, 0, size.x, size.y);
        Rectangle targetArea = ControlUtil.isDisposed(target) ? null : ComponentUtil.getScreenArea(target, parentShell);
        if (targetArea == null) {
            targetArea = new Rectangle(parentArea.width / 2, parentArea.height / 2, 0, 0);
        }
        Rectangle bestArea = findBestArea(parentArea, targetArea, size);
        Point location = positionProvider != null
                ? positionProvider.getLocation(parentShell, new Object[] { bestArea, popoverBounds, targetArea })
                : new Point(bestArea.x, bestArea.y);
        setLocation(parentShell.toDisplay(location));
    }

    private Rectangle findBestArea(Rectangle parentArea, Rectangle target, Point size) {
        int[] sides = { SWT.BOTTOM, SWT.RIGHT, SWT.TOP, SWT.LEFT };
        Rectangle fallback = null;
        for (int pass = 0; pass < 2; pass++) {
            for (int side : sides) {
                boolean preferred = (preferredPosition & side) != 0;
                if ((pass == 0) != preferred) {
                    continue;
                }
                Rectangle area = placeAt(side, target, size, parentArea);
                if (fallback == null) {
                    fallback = area;
                }
                if (parentArea.contains(area.x, area.y)
                        && parentArea.contains(area.x + area.width - 1, area.y + area.height - 1)) {
                    return area;
                }
            }
        }
        return fallback;
    }

    private static Rectangle placeAt(int side, Rectangle target, Point size, Rectangle parentArea) {
        int x;
        int y;
        switch (side) {
            case SWT.BOTTOM:
                x = target.x;
                y = target.y + target.height + GAP;
                break;
            case SWT.TOP:
                x = target.x;
                y = target.y - size.y - GAP;
                break;
            case SWT.RIGHT:
                x = target.x + target.width + GAP;
                y = target.y;
                break;
            default:
                x = target.x - size.x - GAP;
                y = target.y;
                break;
        }
        if (side == SWT.BOTTOM || side == SWT.TOP) {
            x = Math.max(parentArea.x, Math.min(x, parentArea.x + parentArea.width - size.x));
        } else {
            y = Math.max(parentArea.y, Math.min(y, parentArea.y + parentArea.height - size.y));
        }
        return new Rectangle(x, y, size.x, size.y);
    }
}
