package com.evvania.katalon.activation.dialog;

import com.evvania.katalon.composer.components.impl.dialogs.AbstractDialog;
import com.evvania.katalon.composer.components.util.ColorUtil;
import com.evvania.katalon.composer.components.util.ComponentUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Base of the sign-in dialogs: a content area with margins (scrolling unless turned off) that
 * {@link #createContent(Composite)} fills, and, when {@link #useButtonBar()} says so, a button bar that
 * {@link #createButtons(Composite)} fills. Its return code starts as CANCEL, so a dialog that is closed
 * without an explicit OK never reads as OK.
 */
public abstract class BaseModernDialog extends AbstractDialog {

    /**
     * Shell data key: when true, Shift+Tab moves back through the {@link KeyboardNavigationHelper}'s
     * order.
     */
    public static final String SHIFT_TAB_NAVIGATION = "BaseModernDialog.shiftTabNavigation";

    private boolean shiftTabNavigation;

    public BaseModernDialog(Shell parentShell) {
        super(parentShell, false);
        setReturnCode(CANCEL);
    }

    /**
     * Width and height of the dialog; a value below 1 means the size the content asks for.
     */
    @Override
    protected Point getInitialSize() {
        return new Point(applyZoom(420), -1);
    }

    @Override
    protected void initializeBounds() {
        Point requested = getInitialSize();
        Point size = getShell().computeSize(requested.x > 0 ? requested.x : SWT.DEFAULT,
                requested.y > 0 ? requested.y : SWT.DEFAULT, true);
        getShell().setSize(size);
        getShell().setLocation(getInitialLocation(size));
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setBackgroundMode(SWT.INHERIT_DEFAULT);
        newShell.setBackground(ColorUtil.getWhiteBackgroundColor());
        newShell.setData(SHIFT_TAB_NAVIGATION, shiftTabNavigation);
    }

    @Override
    protected Control createDialogContainer(Composite parent) {
        Point margin = getContainerMargin();
        Composite container;
        ScrolledComposite scrolled = null;
        if (isScrollingSupported()) {
            scrolled = new ScrolledComposite(parent, SWT.V_SCROLL);
            scrolled.setExpandHorizontal(true);
            scrolled.setExpandVertical(true);
            container = new Composite(scrolled, SWT.NONE);
            scrolled.setContent(container);
        } else {
            container = new Composite(parent, SWT.NONE);
        }
        GridLayout layout = new GridLayout();
        layout.marginWidth = margin.x;
        layout.marginHeight = margin.y;
        container.setLayout(layout);
        container.setBackground(ColorUtil.getWhiteBackgroundColor());
        createContent(container);
        Control dialogContainer = container;
        if (scrolled != null) {
            scrolled.setBackground(container.getBackground());
            scrolled.setMinSize(container.computeSize(SWT.DEFAULT, SWT.DEFAULT));
            dialogContainer = scrolled;
        }
        // set after the content, which may give its parents layout data of their own
        dialogContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        return dialogContainer;
    }

    @Override
    protected Control createButtonBar(Composite parent) {
        if (!useButtonBar()) {
            return null;
        }
        Composite buttonBar = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        Point margin = getContainerMargin();
        layout.marginWidth = margin.x;
        layout.marginHeight = 0;
        buttonBar.setLayout(layout);
        buttonBar.setLayoutData(new GridData(SWT.FILL, SWT.END, true, false));
        createButtons(buttonBar);
        return buttonBar;
    }

    /**
     * Fills the content area.
     */
    protected abstract void createContent(Composite container);

    /**
     * Fills the button bar, which exists only when {@link #useButtonBar()} is true.
     */
    protected void createButtons(Composite parent) {
    }

    protected boolean useButtonBar() {
        return false;
    }

    protected Point getContainerMargin() {
        return new Point(applyZoom(24), applyZoom(20));
    }

    protected boolean isScrollingSupported() {
        return true;
    }

    /**
     * Lets Shift+Tab move back through the dialog's keyboard order; call before the dialog opens.
     */
    protected void enableShiftTabNavigation() {
        shiftTabNavigation = true;
    }

    /**
     * Starts single sign-on, in dialogs that offer it.
     */
    protected void handleSignInWithSSO() {
    }

    protected int applyZoom(int value) {
        return ComponentUtil.applyZoom(value);
    }
}
