/*
 * Places a toolbar button that opens the review dialog on click and shows a review popover on
 * hover. createWidget runs after injection through PostConstruct, builds the toolbar and its item
 * and wires the mouse handlers; getPopover creates the popover lazily and rebuilds it whenever the
 * previous one is null or disposed. Delayed hover checks on both the toolbar and the popover let
 * the pointer move between them without closing it, while leaving both closes it.
 */
package com.evvania.katalon.composer.toolbar;

import com.evvania.katalon.composer.components.util.ColorUtil;
import com.evvania.katalon.composer.components.util.ComponentEventUtil;
import com.evvania.katalon.composer.components.util.ControlUtil;
import com.evvania.katalon.composer.components.util.UITimeUtil;
import com.evvania.katalon.composer.handlers.OpenG2ReviewDialogHandler;
import com.evvania.katalon.constants.ImageConstants;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.ui.menu.MToolControl;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;

public class G2ReviewToolControl {

    /**
     * May be null or disposed at any time; code that needs a live popover goes through getPopover
     * instead of reading this directly.
     */
    private G2ReviewPopover g2ReviewPopover;
    
    private ToolBar g2ReviewToolbar;

    private ToolItem g2ReviewToolItem;

    @Inject
    private OpenG2ReviewDialogHandler g2ReviewDialogHandler;

    @PostConstruct
    void createWidget(Composite parent, MToolControl toolControl) {
        g2ReviewToolbar = new ToolBar(parent, SWT.FLAT | SWT.RIGHT);
        g2ReviewToolbar.setForeground(ColorUtil.getToolBarForegroundColor());

        g2ReviewToolItem = new ToolItem(g2ReviewToolbar, SWT.PUSH);
        g2ReviewToolItem.setImage(ImageConstants.G2_REVIEW_ICON);
        g2ReviewToolItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                g2ReviewDialogHandler.execute();
                // getPopover may build a new popover here just to close it if the old one was
                // already disposed.
                getPopover().close();
            }
        });
        
        ComponentEventUtil.trackMouseState(g2ReviewToolbar);
        // Entering the button first closes any live popover immediately and then opens a fresh or
        // reused one, so an old popover does not linger under the new one.
        ComponentEventUtil.onMouseEnter(g2ReviewToolbar, event -> {
            if (! ControlUtil.isDisposed(g2ReviewPopover)) {
                g2ReviewPopover.closeImmediately();
            }
            getPopover().open();
        });
        ComponentEventUtil.onMouseLeave(g2ReviewToolbar, event -> {
            // Waits 300 ms so the pointer can travel onto the popover; if it is hovering the
            // popover by then, the popover stays open.
            UITimeUtil.setTimeout(() -> {
                if (ControlUtil.isHovering(getPopover())) {
                    return;
                }
                getPopover().close();
            }, 300L);
        });
    }


    private G2ReviewPopover getPopover() {
        if (ControlUtil.isDisposed(g2ReviewPopover)) {
            g2ReviewPopover = new G2ReviewPopover(
                    g2ReviewToolbar.getShell(),
                    g2ReviewToolItem,
                    SWT.NONE,
                    SWT.RIGHT | SWT.BOTTOM);
            
            // The popover is created with new, so its injected fields are filled from the
            // workbench context here; without this its handler and discovery controller stay null.
            IEclipseContext context = PlatformUI.getWorkbench()
                    .getService(IEclipseContext.class);
            ContextInjectionFactory.inject(g2ReviewPopover, context);
            
            ComponentEventUtil.trackMouseState(g2ReviewPopover);
            ComponentEventUtil.onMouseLeave(g2ReviewPopover, event -> {
                // The shorter 200 ms delay gives the pointer time to return to the toolbar button,
                // and hovering there keeps the popover open.
                UITimeUtil.setTimeout(() -> {
                    if (ControlUtil.isHovering(g2ReviewToolbar)) {
                        return;
                    }
                    getPopover().close();
                }, 200L);
            });
        }
        return g2ReviewPopover;
    }

}
