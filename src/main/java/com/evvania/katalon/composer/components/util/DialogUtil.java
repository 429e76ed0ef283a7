package com.evvania.katalon.composer.components.util;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/**
 * Closing, locking, placing and activating dialogs. Every method accepts a missing shell.
 * <p>
 * The locks stop the user, not the program: while a shell cannot close, its title-bar close and
 * Escape do nothing; while it cannot click OK, its OK button does nothing. {@link #close} always
 * closes.
 */
public class DialogUtil {

    private static final String CAN_CLOSE = "DialogUtil.canClose";

    private static final String CAN_CLICK_OK = "DialogUtil.canClickOK";

    private static final String CLOSING = "DialogUtil.closing";

    private static Display filteredDisplay;

    private DialogUtil() {
    }

    /**
     * Closes the shell: through its JFace window when it has one, else as the shell closes itself.
     */
    public static void close(Shell shell) {
        if (ControlUtil.isDisposed(shell)) {
            return;
        }
        Object data = shell.getData();
        if (data instanceof Window) {
            ((Window) data).close();
            return;
        }
        shell.setData(CLOSING, Boolean.TRUE);
        shell.close();
        if (!shell.isDisposed()) {
            shell.setData(CLOSING, null);
        }
    }

    public static void setCanClose(Shell shell, boolean canClose) {
        if (ControlUtil.isDisposed(shell)) {
            return;
        }
        installLockFilters(shell.getDisplay());
        shell.setData(CAN_CLOSE, canClose);
    }

    public static void setCanClickOK(Shell shell, boolean canClickOK) {
        if (ControlUtil.isDisposed(shell)) {
            return;
        }
        installLockFilters(shell.getDisplay());
        shell.setData(CAN_CLICK_OK, canClickOK);
    }

    public static void setCanCloseAndClickOK(Shell shell, boolean can) {
        setCanClose(shell, can);
        setCanClickOK(shell, can);
    }

    /**
     * The filters run before any listener of the shell or button, so they stop the event before
     * the dialog sees it.
     */
    private static synchronized void installLockFilters(Display display) {
        if (filteredDisplay == display) {
            return;
        }
        filteredDisplay = display;
        display.addFilter(SWT.Close, event -> {
            if (event.widget instanceof Shell && isLocked(event.widget, CAN_CLOSE)
                    && event.widget.getData(CLOSING) == null) {
                cancel(event);
            }
        });
        display.addFilter(SWT.Traverse, event -> {
            if (event.detail == SWT.TRAVERSE_ESCAPE && event.widget instanceof org.eclipse.swt.widgets.Control
                    && isLocked(((org.eclipse.swt.widgets.Control) event.widget).getShell(), CAN_CLOSE)) {
                event.doit = false;
                event.detail = SWT.TRAVERSE_NONE;
            }
        });
        display.addFilter(SWT.Selection, event -> {
            if (event.widget instanceof Button && isOKButton((Button) event.widget)
                    && isLocked(((Button) event.widget).getShell(), CAN_CLICK_OK)) {
                cancel(event);
            }
        });
    }

    private static boolean isLocked(Widget widget, String key) {
        return widget != null && !widget.isDisposed() && Boolean.FALSE.equals(widget.getData(key));
    }

    private static boolean isOKButton(Button button) {
        return Integer.valueOf(IDialogConstants.OK_ID).equals(button.getData())
                || IDialogConstants.OK_LABEL.equals(button.getText());
    }

    private static void cancel(Event event) {
        event.doit = false;
        event.type = SWT.None;
    }

    /**
     * The top-left point that centres a shell of the given size on the main shell, or on the
     * primary monitor without one.
     */
    public static Point computeCenterLocation(Point size) {
        Shell mainShell = ShellManager.getMainShell();
        Rectangle area = !ControlUtil.isDisposed(mainShell) ? mainShell.getBounds()
                : Display.getCurrent().getPrimaryMonitor().getClientArea();
        return new Point(area.x + (area.width - size.x) / 2, area.y + (area.height - size.y) / 2);
    }

    /**
     * Centres the shell on the parent shell, or on the main shell without one.
     */
    public static void recenter(Shell shell, Shell parent) {
        if (ControlUtil.isDisposed(shell)) {
            return;
        }
        Shell reference = !ControlUtil.isDisposed(parent) ? parent : ShellManager.getMainShell();
        Point size = shell.getSize();
        if (ControlUtil.isDisposed(reference)) {
            shell.setLocation(computeCenterLocation(size));
            return;
        }
        Rectangle area = reference.getBounds();
        shell.setLocation(area.x + (area.width - size.x) / 2, area.y + (area.height - size.y) / 2);
    }

    /**
     * Keeps the composite's shell within the monitor it is on: when the content is taller (V_SCROLL)
     * or wider (H_SCROLL) than the monitor's client area, the shell is shrunk to it.
     */
    public static void autoScroll(Composite composite, int style) {
        if (ControlUtil.isDisposed(composite)) {
            return;
        }
        Shell shell = composite.getShell();
        Rectangle monitorArea = shell.getMonitor().getClientArea();
        Point size = shell.getSize();
        int width = (style & SWT.H_SCROLL) != 0 ? Math.min(size.x, monitorArea.width) : size.x;
        int height = (style & SWT.V_SCROLL) != 0 ? Math.min(size.y, monitorArea.height) : size.y;
        if (width != size.x || height != size.y) {
            shell.setSize(width, height);
        }
    }

    /**
     * Brings the shell to the front and gives it focus.
     */
    public static void activateShell(Shell shell) {
        if (ControlUtil.isDisposed(shell)) {
            return;
        }
        if (shell.getMinimized()) {
            shell.setMinimized(false);
        }
        shell.setVisible(true);
        shell.forceActive();
        shell.setActive();
    }
}
