package com.evvania.katalon.composer.components.impl.overlay;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

import com.evvania.katalon.composer.components.util.ComponentUtil;
import com.evvania.katalon.composer.components.util.ControlUtil;

/**
 * A widget that a {@link HighlightOverlay} highlights: its area (given by a provider, or else the
 * widget's own), an optional label, and whether the area is cut out of the overlay so that the
 * user can click through it.
 */
public class HighlightArea {

    /**
     * Gives the area to highlight for the target, relative to the parent shell's client area.
     */
    public interface HighlightAreaProvider {
        Rectangle getArea(Widget target, Shell parent);
    }

    private final Widget target;

    private final HighlightAreaProvider provider;

    private final String label;

    private final boolean cutOut;

    public HighlightArea(Widget target, HighlightAreaProvider provider, String label, boolean cutOut) {
        this.target = target;
        this.provider = provider;
        this.label = label;
        this.cutOut = cutOut;
    }

    /**
     * The area relative to the parent shell's client area, or null once the target is gone.
     */
    public Rectangle getArea(Shell parent) {
        if (ControlUtil.isDisposed(target)) {
            return null;
        }
        return provider != null ? provider.getArea(target, parent) : ComponentUtil.getScreenArea(target, parent);
    }

    public Widget getTarget() {
        return target;
    }

    public String getLabel() {
        return label;
    }

    public boolean isCutOut() {
        return cutOut;
    }
}
