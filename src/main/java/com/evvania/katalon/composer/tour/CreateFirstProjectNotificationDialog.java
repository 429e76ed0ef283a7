/*
 * Confirmation dialog asking to save and close the current project before a tour starts; Cancel is
 * button 0 and OK is button 1 and the default, and the constants let callers compare the dialog's
 * return code.
 */
package com.evvania.katalon.composer.tour;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;

public class CreateFirstProjectNotificationDialog extends MessageDialog {
	public static final int CANCEL_BUTTON = 0;
	public static final int OK_BUTTON = 1;
	
	public CreateFirstProjectNotificationDialog(Shell parentShell) {
		super(parentShell, "Create your first project", null,
				"Your current project will be saved and closed before you can start this tour. Do you want to continue?",
				MessageDialog.INFORMATION, OK_BUTTON, new String[] { IDialogConstants.CANCEL_LABEL, IDialogConstants.OK_LABEL });
	}
	
	@Override
	protected Point getInitialSize() {
		Point p = super.getInitialSize();
		// Widens the computed initial size by 20 px.
		p.x += 20;
		return p;
	}
}
