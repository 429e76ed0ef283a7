package com.evvania.katalon.composer.components.impl.overlay;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

import com.evvania.katalon.composer.components.util.ColorUtil;
import com.evvania.katalon.composer.components.util.StyleUtil;

/**
 * A shell laid over the client area of its parent shell (the main window or a dialog) that dims
 * it and frames the highlighted widgets. The highlighted areas are cut out of the overlay, so the
 * user can click the widgets in them; clicks elsewhere land on the overlay and reach its click
 * listeners (see {@code ComponentEventUtil.onClick}). An overlay that does not block the UI covers
 * only the frames of its highlights, so the whole parent stays usable.
 */
public class HighlightOverlay extends Shell {

    private static final int FRAME_WIDTH = 3;

    private final Shell parentShell;

    private final List<HighlightArea> areas = new ArrayList<>();

    private boolean blockingUI = true;

    private boolean ignoreFocusRegion = false;

    private Region region;

    public HighlightOverlay(Shell parent) {
        super(parent, SWT.NO_TRIM | SWT.MODELESS);
        this.parentShell = parent;
        setBackground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
        setAlpha(40);

        Listener follow = event -> highlight();
        parent.addListener(SWT.Move, follow);
        parent.addListener(SWT.Resize, follow);
        addDisposeListener(event -> {
            if (!parent.isDisposed()) {
                parent.removeListener(SWT.Move, follow);
                parent.removeListener(SWT.Resize, follow);
            }
            if (region != null) {
                region.dispose();
            }
        });
        // Escape must not close the overlay in the middle of a tour
        addListener(SWT.Traverse, event -> {
            if (event.detail == SWT.TRAVERSE_ESCAPE) {
                event.doit = false;
            }
        });
        addPaintListener(event -> {
            StyleUtil.setupGC(event.gc);
            event.gc.setForeground(ColorUtil.PRIMARY_COLOR);
            event.gc.setLineWidth(FRAME_WIDTH);
            for (HighlightArea area : areas) {
                Rectangle bounds = area.getArea(parentShell);
                if (bounds == null) {
                    continue;
                }
                event.gc.drawRectangle(bounds.x - FRAME_WIDTH / 2 - 1, bounds.y - FRAME_WIDTH / 2 - 1,
                        bounds.width + FRAME_WIDTH, bounds.height + FRAME_WIDTH);
                if (area.getLabel() != null) {
                    Point extent = event.gc.textExtent(area.getLabel());
                    int y = bounds.y + bounds.height + FRAME_WIDTH + 2;
                    event.gc.setBackground(ColorUtil.PRIMARY_COLOR);
                    event.gc.fillRectangle(bounds.x, y, extent.x + 8, extent.y + 4);
                    event.gc.setForeground(ColorUtil.getTextWhiteColor());
                    event.gc.drawText(area.getLabel(), bounds.x + 4, y + 2, true);
                    event.gc.setForeground(ColorUtil.PRIMARY_COLOR);
                }
            }
        });
    }

    @Override
    protected void checkSubclass() {
        // an overlay shell of this toolkit
    }

    public void setBlockingUI(boolean blockingUI) {
        this.blockingUI = blockingUI;
        highlight();
    }

    /**
     * When set, highlighted areas are framed but not cut out: they take no clicks either.
     */
    public void setIgnoreFocusRegion(boolean ignoreFocusRegion) {
        this.ignoreFocusRegion = ignoreFocusRegion;
        highlight();
    }

    /**
     * Highlights the target, in the area the provider gives (or its own when null).
     */
    public void add(Widget target, HighlightArea.HighlightAreaProvider provider) {
        addArea(new HighlightArea(target, provider, null, true));
    }

    public void add(Control target) {
        add(target, (HighlightArea.HighlightAreaProvider) null);
    }

    /**
     * Frames the target; with cutOut false the target stays covered.
     */
    public void add(Control target, boolean cutOut) {
        addArea(new HighlightArea(target, null, null, cutOut));
    }

    /**
     * Highlights the target with a label under it.
     */
    public void add(Control target, String label) {
        addArea(new HighlightArea(target, null, label, true));
    }

    private void addArea(HighlightArea area) {
        if (area.getTarget() == null) {
            return;
        }
        areas.add(area);
        highlight();
    }

    public void removeAll() {
        if (isDisposed()) {
            return;
        }
        areas.clear();
        highlight();
    }

    /**
     * Lays the overlay over its parent again, re-applies the highlights and raises it.
     */
    public void highlight() {
        if (isDisposed() || parentShell.isDisposed()) {
            return;
        }
        Rectangle client = getDisplay().map(parentShell, null, parentShell.getClientArea());
        setBounds(client);

        Region newRegion = new Region(getDisplay());
        Rectangle whole = new Rectangle(0, 0, client.width, client.height);
        if (blockingUI) {
            newRegion.add(whole);
        }
        for (HighlightArea area : areas) {
            Rectangle bounds = area.getArea(parentShell);
            if (bounds == null) {
                continue;
            }
            if (!blockingUI) {
                newRegion.add(bounds.x - FRAME_WIDTH, bounds.y - FRAME_WIDTH, bounds.width + 2 * FRAME_WIDTH,
                        bounds.height + 2 * FRAME_WIDTH);
            }
            if (area.isCutOut() && !ignoreFocusRegion) {
                newRegion.subtract(bounds);
            }
            if (area.getLabel() != null) {
                newRegion.add(bounds.x, bounds.y + bounds.height + FRAME_WIDTH, whole.width, 40);
            }
        }
        setRegion(newRegion);
        if (region != null) {
            region.dispose();
        }
        region = newRegion;
        if (isVisible()) {
            moveAbove(null);
            // the overlay's own popovers stay above it
            for (Shell child : getShells()) {
                child.moveAbove(null);
            }
        }
        redraw();
    }

    @Override
    public void open() {
        highlight();
        super.open();
    }

    public Shell getParentShell() {
        return parentShell;
    }
}
