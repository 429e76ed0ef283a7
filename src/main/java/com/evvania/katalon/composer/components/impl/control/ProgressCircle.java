/*
 * Double-buffered canvas that paints a grey ring, a coloured arc over it for the share of the
 * range reached, and the text selection/maximum in the middle. Its preferred size is always a
 * square of the circle size, and each setter stores its value and repaints.
 */
package com.evvania.katalon.composer.components.impl.control;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

import com.evvania.katalon.composer.components.util.StyleUtil;

/**
 * A ring that fills clockwise with the progress and shows "selection/maximum" in its middle.
 */
public class ProgressCircle extends Canvas {

    private int minimum = 0;

    private int maximum = 100;

    private int selection = 0;

    private int circleSize = 40;

    private int thickness = 4;

    private Color highlightColor;

    public ProgressCircle(Composite parent, int style) {
        super(parent, style | SWT.DOUBLE_BUFFERED);
        addPaintListener(e -> {
            StyleUtil.setupGC(e.gc);
            // The oval is inset by half the line width so that the stroke stays inside the
            // circleSize square; e.g. size 40 and thickness 4 give an oval at (2,2) of 36x36.
            int offset = thickness / 2;
            int size = circleSize - thickness;
            e.gc.setLineWidth(thickness);
            e.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW));
            e.gc.drawOval(offset, offset, size, size);
            // A range of at least 1 avoids division by zero when maximum equals minimum.
            int range = Math.max(1, maximum - minimum);
            // A selection above maximum is clamped, and the angle is negated so the arc runs
            // clockwise from 90 degrees (the top); e.g. 25 in 0..100 gives -90, a quarter turn.
            int angle = -Math.round(360f * (Math.min(selection, maximum) - minimum) / range);
            e.gc.setForeground(highlightColor != null ? highlightColor : getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
            e.gc.drawArc(offset, offset, size, size, 90, angle);
            String text = selection + "/" + maximum;
            Point extent = e.gc.textExtent(text);
            e.gc.setForeground(getForeground());
            e.gc.drawText(text, (circleSize - extent.x) / 2, (circleSize - extent.y) / 2, true);
        });
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        return new Point(circleSize, circleSize);
    }

    public void setMinimum(int minimum) {
        this.minimum = minimum;
        redraw();
    }

    public void setMaximum(int maximum) {
        this.maximum = maximum;
        redraw();
    }

    public void setSelection(int selection) {
        this.selection = selection;
        redraw();
    }

    public void setCircleSize(int circleSize) {
        this.circleSize = circleSize;
        redraw();
    }

    public void setThickness(int thickness) {
        this.thickness = thickness;
        redraw();
    }

    public void setHighlightColor(Color highlightColor) {
        this.highlightColor = highlightColor;
        redraw();
    }
}
