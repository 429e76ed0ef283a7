/*
 * Base listener for a drop-down tool item: on selection a subclass supplies a menu, which is
 * placed at the item's bottom-left corner and shown.
 */
package com.evvania.katalon.composer.components.impl.control;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Shows the menu that {@link #getMenu()} builds under the tool item on each click of it.
 */
public abstract class DropdownToolItemSelectionListener extends SelectionAdapter {

    @Override
    public void widgetSelected(SelectionEvent event) {
        // Events from anything but a tool item are ignored, as is a null menu.
        if (!(event.widget instanceof ToolItem)) {
            return;
        }
        Menu menu = getMenu();
        if (menu == null) {
            return;
        }
        ToolItem item = (ToolItem) event.widget;
        Rectangle bounds = item.getBounds();
        // The item's bounds are in its toolbar's coordinates, so the toolbar converts the point
        // just below the item into display coordinates.
        Point location = item.getParent().toDisplay(bounds.x, bounds.y + bounds.height);
        menu.setLocation(location);
        menu.setVisible(true);
    }

    protected abstract Menu getMenu();
}
