/*
 * Shows a sign-in confirmation with a title, a message and two buttons. Exit Application closes
 * the dialog with return code 256. Back to Sign In calls okPressed. Closing the window also goes
 * through okPressed, so the caller can tell a request to exit from any other way of leaving the
 * dialog.
 */
package com.evvania.katalon.activation.dialog;

import com.evvania.katalon.composer.components.util.ComponentBuilder;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class ActivationCloseConfirmationDialog extends BaseModernDialog {
    public ActivationCloseConfirmationDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    protected Point getInitialSize() {
        // Fixes the initial width at 420 and passes 0 as the height.
        return new Point(420, 0);
    }

    @Override
    protected void createContent(Composite container) {
        // Margins and spacing go through applyZoom so they scale with the display zoom.
        Composite header = ComponentBuilder.gridContainer(container)
                .marginBottom(applyZoom(20))
                .gridSpacing(applyZoom(10))
                .fillHorizontal()
                .build();

        ComponentBuilder.label(header)
                .text("Confirmation")
                .fontSize(18)
                .bold()
                .fillHorizontal()
                .build();

        ComponentBuilder.label(header)
                .text("You need to sign in to continue using Katalon Studio.")
                .fillHorizontal()
                .build();

        Composite footer = ComponentBuilder.gridContainer(container)
                .fillHorizontal()
                .build();

        // Puts the two buttons side by side in a two-column container aligned to the right of the
        // footer.
        Composite rightPart = ComponentBuilder.gridContainer(footer, 2, true)
                .gridSpacing(applyZoom(10))
                .fillHorizontal()
                .right()
                .build();
        ComponentBuilder.canvas(rightPart)
                .text("Exit Application")
                .secondaryButton()
                .autoSizeMD(150)
                .fontSize(12)
                .fillHorizontal()
                .onClick((e) -> {
                    // 256 is the return code that tells the caller to exit the application
                    setReturnCode(256);
                    // The return code is set before close() so that the caller reads 256 once the
                    // dialog has closed.
                    close();
                })
                .build();
        ComponentBuilder.canvas(rightPart)
                .text("Back to Sign In")
                .primaryButton3()
                .autoSizeMD(100)
                .fontSize(12)
                .fillHorizontal()
                .onClick((e) -> {
                    // okPressed is the only path for this button; handleShellCloseEvent below
                    // reuses it.
                    okPressed();
                })
                .build();
    }

    @Override
    protected boolean canHandleShellCloseEvent() {
        return true;
    }

    @Override
    protected void handleShellCloseEvent() {
        // Closing the window is handled like Back to Sign In, so code 256 comes only from the Exit
        // Application button.
        okPressed();
    }
}
