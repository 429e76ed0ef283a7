/*
 * Shows a review prompt popover with a title, a separator, a message and, when online, one button
 * that opens the review dialog. The layout depends on a connectivity check through the injected
 * discovery controller: offline, the title and message are swapped for offline text, the message
 * is centered and the button bar is left out. The dialog handler and discovery controller are
 * field-injected, so both must be set before createInnerContent runs.
 */
package com.evvania.katalon.composer.toolbar;

import com.evvania.katalon.composer.components.impl.overlay.ContextMenu;
import com.evvania.katalon.composer.components.util.ColorUtil;
import com.evvania.katalon.composer.components.util.ComponentBuilder;
import com.evvania.katalon.composer.components.util.ComponentUtil;
import com.evvania.katalon.composer.handlers.OpenG2ReviewDialogHandler;
import com.evvania.katalon.constants.MessageConstants;
import com.evvania.katalon.core.webui.util.OSUtil;
import com.evvania.katalon.discovery.core.services.IDiscoveryController;

import jakarta.inject.Inject;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

public class G2ReviewPopover extends ContextMenu {

    @Inject
    private OpenG2ReviewDialogHandler g2ReviewDialogHandler;

    @Inject
    private IDiscoveryController discoveryController;

    public G2ReviewPopover(Shell parent, Widget target, int style, int preferredPosition) {
        super(parent, target, style, preferredPosition, true);

    }

    @Override
    protected void createInnerContent(Composite parent) {
        // Windows gets smaller sizes (title 12, message 11) than other systems (title 15, message
        // 14).
        int titleFontSize = OSUtil.isWindows() ? 12 : 15;
        int messageFontSize = OSUtil.isWindows() ? 11 : 14;

        String popoverTitle = MessageConstants.G2_REVIEW_POPOVER_TITLE;
        String popoverMessage = MessageConstants.G2_REVIEW_POPOVER_DESCRIPTION;
        boolean enablePopoverButton = true;
        // Checked once per build and reused for the text choice, the centering and the button, so
        // one build never mixes the online and offline layouts.
        boolean isInternetAvailable = isInternetAvailable();
        if (!isInternetAvailable) {
            popoverTitle = MessageConstants.OFFLINE_POPOVER_TITLE;
            popoverMessage = MessageConstants.OFFLINE_POPOVER_MESSAGE;
            enablePopoverButton = false;
        }
        
        ComponentBuilder.label(parent)
                .text(popoverTitle)
                .fontSize(titleFontSize)
                .bold()
                .margin(ComponentUtil.applyZoom(7), ComponentUtil.applyZoom(10), ComponentUtil.applyZoom(7))
                .fillHorizontal()
                .center()
                .build();

        ComponentBuilder.separator(parent)
                .build();
        
        Composite messageContainer = ComponentBuilder.gridContainer(parent)
                .width(320)
                .margin(ComponentUtil.applyZoom(7), ComponentUtil.applyZoom(10), ComponentUtil.applyZoom(7))
                .fillHorizontal()
                .build();

        // The builder is kept in a variable so centering can be added conditionally before build;
        // only the offline message is centered.
        ComponentBuilder messageFieldBuilder = ComponentBuilder.label(messageContainer)
                .text(popoverMessage)
                .fontSize(messageFontSize)
                .fillHorizontal();
        if (!isInternetAvailable) {
            messageFieldBuilder.textCenter();
        }
        messageFieldBuilder.build();
        

        // This flag is false exactly when the check reports offline, so the offline popover offers
        // no action.
        if (enablePopoverButton) {
            Composite buttonBar = ComponentBuilder.gridContainer(parent, 2)
                    .fillHorizontal()
                    .margin(ComponentUtil.applyZoom(10))
                    .build();
            
            ComponentBuilder.canvas(buttonBar)
                .text(MessageConstants.G2_REVIEW_POPOVER_BTN_LET_GO)
                .center()
                .applyPrimaryButtonStyle3WithCustomDisableColors(ColorUtil.getTextWhiteColor(), ColorUtil.getColor("#2236E5"), ColorUtil.getColor("#2133D1"))
                .autoSizeMD(150)
                .height(30)
                .onClick(event -> {
                    // Opens the review dialog and then hides this popover.
                    g2ReviewDialogHandler.execute();
                    fakeClose();
                })
                .build();
            
        }
    }
    
    /**
     * Any exception from the online check counts as offline, so a failed check shows the offline
     * message instead of surfacing an error.
     */
    private boolean isInternetAvailable() {
        try {
            return discoveryController.isOnline("https://backend.vendor.example");
        } catch (Exception e) {
            return false;
        }
    }

}
