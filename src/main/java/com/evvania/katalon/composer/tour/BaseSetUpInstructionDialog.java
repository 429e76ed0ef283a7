package com.evvania.katalon.composer.tour;

import com.evvania.katalon.composer.components.impl.dialogs.AbstractDialog;
import com.evvania.katalon.composer.components.log.LoggerSingleton;
import com.evvania.katalon.composer.components.util.ColorUtil;
import com.evvania.katalon.composer.components.util.ComponentBuilder;
import com.evvania.katalon.composer.components.util.ComponentUtil;
import com.evvania.katalon.composer.components.util.DialogUtil;
import com.evvania.katalon.composer.components.util.FontUtil;
import com.evvania.katalon.composer.components.util.StyleContext;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Base for set-up dialogs that have no button bar. Subclasses fill createContent and may override
 * the closable, resizable and reopen flags.
 */
public class BaseSetUpInstructionDialog extends AbstractDialog {
    protected Composite container;

    protected Composite innerContainer;

    protected Composite tipsComposite;

	protected Canvas mainButton;

    /**
     * Callback for post-modifying widget selection.
     *
     */
    interface SelectionCallback {
        void call(Object value);
    }

    public BaseSetUpInstructionDialog(Shell parentShell) {
        super(parentShell, false);
    }

    @Override
    protected int getShellStyle() {
        // The style is built from the overridable flags. By default the dialog is closable and not
        // resizable.
        int canCloseBit = isClosable() ? SWT.CLOSE : 0;
        int canResizeBit = isResizable() ? SWT.RESIZE : 0;
        return SWT.TITLE | SWT.PRIMARY_MODAL | canCloseBit | canResizeBit;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        // Lets child widgets inherit the shell background instead of painting their own.
        newShell.setBackgroundMode(SWT.INHERIT_DEFAULT);
    }

    @Override
    protected Point getInitialLocation(Point initialSize) {
        // Layout the content
        getShell().pack();

        Point shellSize = getShell().getSize();
        int width = Math.max(shellSize.x, initialSize.x);
        int height = Math.max(shellSize.y, initialSize.y);

        return DialogUtil.computeCenterLocation(new Point(width, height));
    }

    protected Point getContainerMargin() {
        return new Point(0, 0);
    }

    /**
     * Builds the containers and calls createContent to fill them.
     */
    @Override
    protected Control createDialogContainer(Composite parent) {
        // The style context must be open before createContent so that its widgets pick up these
        // colours and font. It is closed right after.
        beginConstruction(parent);
        Point margin = getContainerMargin();

        container = ComponentBuilder.gridContainer(parent).build();
        innerContainer = ComponentBuilder.gridContainer(container)
                .fill()
                .margin(margin.y, margin.x)
                .build();
        createContent(innerContainer);
        endConstruction();

        innerContainer.setFocus();
        return container;
    }

    private void beginConstruction(Composite parent) {
        StyleContext.begin();
        StyleContext.setBackground(ColorUtil.getColor("#F5F5F5"));
        StyleContext.setColor(ColorUtil.getColor("#09092E"));
        parent.setBackground(StyleContext.getBackground());
        // The grandparent is painted too, so no differently coloured band shows around the
        // container.
        parent.getParent().setBackground(StyleContext.getBackground());
        StyleContext.setFont(FontUtil.H4);
    }

    private void endConstruction() {
        StyleContext.end();
    }

    /**
     * Override to create dialog content.
     *
     * @param container
     */
    protected void createContent(Composite container) {
    }

    /**
     * No button bar for this dialog.
     */
    @Override
    protected Control createButtonBar(Composite parent) {
        // Returning null leaves the dialog without OK and Cancel buttons. Subclasses supply their
        // own controls.
        return null;
    }

    @Override
    protected boolean canHandleShellCloseEvent() {
        return true;
    }

    @Override
    protected void handleShellCloseEvent() {
        // Title-bar close and Escape only close the dialog when isClosable allows it.
        if (isClosable()) {
            close();
        }
    }

    protected boolean isClosable() {
        return true;
    }

    /**
     * Customize listener for modified UI.
     */
    protected void registerControlModifyListeners() {
    }

    /**
     * Adjusts children's width to be equal for UI consistency. Re-focuses
     * dialog scrollbar content. Recenters the dialog.
     */
    protected void adjustLayout() {
        // Children's widths are equalised before scrolling and recentering, so both of those steps
        // use the final sizes.
        ComponentUtil.adjustChildrenWidth(innerContainer);
        DialogUtil.autoScroll(container, SWT.V_SCROLL);
        DialogUtil.recenter(getShell(), getParentShell());
    }

    /**
     * Requires initialized UI. Update UI content based on the input model.
     */
    protected void setInput() {

    }

    /**
     * Indicate if the dialog can be resized.
     */
    protected boolean isResizable() {
        return false;
    }

    /**
     * Indicate if the dialog should be reopened after being closed.
     */
    protected boolean shouldReopen() {
        return false;
    }

    @Override
    public boolean close() {
        // Closes this one, then opens a new instance of the runtime subclass from the event loop,
        // so the old shell is gone and its open does not nest inside this close. That subclass
        // needs a public (Shell) constructor; otherwise the error is logged and nothing reopens.
        // The new dialog will reopen again whenever shouldReopen still returns true.
        boolean reopen = shouldReopen();
        boolean closed = super.close();
        if (reopen) {
            Display.getCurrent().asyncExec(() -> {
                try {
                    BaseSetUpInstructionDialog clone = getClass().getConstructor(Shell.class)
                            .newInstance(getParentShell());
                    clone.open();
                } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
                        | InvocationTargetException | NoSuchMethodException | SecurityException error) {
                    LoggerSingleton.logError(error);
                }
            });
        }
        return closed;
    }
}
