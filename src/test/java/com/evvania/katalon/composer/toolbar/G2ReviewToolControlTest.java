/*
 * Checks the review button on the main toolbar: hovering it opens a popover whose content depends
 * on whether the discovery service reports the backend online, and leaving closes it unless the
 * pointer moves onto the popover. Each test registers a TestDiscoveryController that outranks the
 * program's own service and records the addresses it is asked about. Pointer moves are made by
 * moving the real cursor and then sending MouseMove to the control that would report it, and hover
 * waits until a visible popover shell exists. The after-each step parks the cursor, disposes
 * leftover popovers and unregisters the test service.
 */
package com.evvania.katalon.composer.toolbar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.menu.MToolControl;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.evvania.katalon.composer.components.util.ComponentFinder;
import com.evvania.katalon.constants.MessageConstants;
import com.evvania.katalon.tests.Ui;

public class G2ReviewToolControlTest {

    private final MApplication application = PlatformUI.getWorkbench().getService(MApplication.class);

    private TestDiscoveryController discovery;

    @AfterEach
    public void restore() {
        // With no source only the real cursor moves, so the next test starts with the pointer away
        // from the button.
        moveCursorTo(new Point(0, 0), null);
        // Disposes popovers that a failed or unfinished test left open, so hover in the next test
        // cannot pick up an old one.
        for (Shell shell : Display.getCurrent().getShells()) {
            if (shell instanceof G2ReviewPopover) {
                shell.dispose();
            }
        }
        // Every test must have registered a discovery service, or this call fails.
        discovery.unregister();
    }

    @Test
    public void hoveringTheReviewButtonShowsTheOnlineOrOfflinePopover() {
        ToolBar toolBar = reviewToolBar();

        discovery = new TestDiscoveryController(false).register();
        G2ReviewPopover offline = hover(toolBar);
        // The offline popover follows exactly one online check, made against the backend address.
        assertEquals(List.of("https://backend.vendor.example"), discovery.checkedUrls);
        assertNotNull(ComponentFinder.findByText(offline, MessageConstants.OFFLINE_POPOVER_TITLE));
        assertNull(ComponentFinder.findByText(offline, MessageConstants.G2_REVIEW_POPOVER_BTN_LET_GO));
        // OSGi picks the earlier registration when two services share a ranking, so the offline
        // service must go before the online one is registered.
        discovery.unregister();

        discovery = new TestDiscoveryController(true).register();
        G2ReviewPopover online = hover(toolBar);
        // A new hover replaces the old popover, so the offline one is disposed by now.
        assertTrue(offline.isDisposed());
        assertNotNull(ComponentFinder.findByText(online, MessageConstants.G2_REVIEW_POPOVER_TITLE));
        assertNotNull(ComponentFinder.findByText(online, MessageConstants.G2_REVIEW_POPOVER_BTN_LET_GO));
    }

    @Test
    public void leavingClosesThePopoverUnlessThePointerMovedOntoIt() {
        ToolBar toolBar = reviewToolBar();
        discovery = new TestDiscoveryController(true).register();
        G2ReviewPopover popover = hover(toolBar);

        // from the button onto the popover within 300 ms: it stays
        Rectangle popoverBounds = popover.getBounds();
        // The toolbar reports the pointer leaving first, then the popover reports it arriving, as
        // a real move across both would.
        moveCursorTo(new Point(popoverBounds.x + popoverBounds.width / 2, popoverBounds.y + popoverBounds.height / 2),
                toolBar);
        moveCursorTo(new Point(popoverBounds.x + popoverBounds.width / 2, popoverBounds.y + popoverBounds.height / 2),
                popover);
        // Runs the event loop for 600 ms, longer than the 300 ms and 200 ms delays, so any pending
        // close would have fired by now.
        spin(600);
        assertFalse(popover.isDisposed());

        // off the popover and not back on the button: it closes after 200 ms
        moveCursorTo(new Point(0, 0), popover);
        Ui.waitUntil(popover::isDisposed);
    }

    /**
     * Finds the tool control by its model id, checks that its object is the review control and
     * returns the widget it rendered.
     */
    private ToolBar reviewToolBar() {
        EModelService modelService = application.getContext().get(EModelService.class);
        MToolControl toolControl = (MToolControl) modelService.find("com.evvania.katalon.composer.toolbar.g2review",
                application);
        assertInstanceOf(G2ReviewToolControl.class, toolControl.getObject());
        return (ToolBar) toolControl.getWidget();
    }

    private static G2ReviewPopover hover(ToolBar toolBar) {
        // Reporting a move to the origin first makes the following move onto the centre a fresh
        // entry onto the button.
        moveCursorTo(new Point(0, 0), toolBar);
        Rectangle bounds = toolBar.getBounds();
        // The toolbar's bounds are relative to its parent, so the parent converts the centre:
        // bounds (40, 0, 32, 24) give the point (56, 12), which is then mapped to screen
        // coordinates.
        moveCursorTo(toolBar.getParent().toDisplay(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2), toolBar);
        G2ReviewPopover[] popover = new G2ReviewPopover[1];
        Ui.waitUntil(() -> {
            // Skips disposed and hidden shells, so an old popover is never returned while a new
            // one is opening.
            popover[0] = (G2ReviewPopover) Arrays.stream(Display.getCurrent().getShells())
                    .filter(shell -> shell instanceof G2ReviewPopover && !shell.isDisposed() && shell.isVisible())
                    .findFirst().orElse(null);
            return popover[0] != null;
        });
        return popover[0];
    }

    /**
     * Moves the pointer and lets the program see the move, as the control under it would report it.
     */
    private static void moveCursorTo(Point location, Control source) {
        Display display = Display.getCurrent();
        display.setCursorLocation(location);
        // The cursor move can take effect later, so the event is only sent once the display
        // reports the new location.
        Ui.waitUntil(() -> display.getCursorLocation().equals(location));
        // SWT throws on a disposed widget, and a popover may already be closed when the pointer
        // leaves it.
        if (source != null && !source.isDisposed()) {
            Event event = new Event();
            event.x = location.x;
            event.y = location.y;
            source.notifyListeners(SWT.MouseMove, event);
        }
    }

    /**
     * Runs the event loop for the given time so that pending timers fire; when no event is
     * waiting, an empty 20 ms timer wakes sleep, so the deadline is checked at least every 20 ms.
     */
    private static void spin(long millis) {
        Display display = Display.getCurrent();
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (!display.readAndDispatch()) {
                display.timerExec(20, () -> {
                });
                display.sleep();
            }
        }
    }
}
