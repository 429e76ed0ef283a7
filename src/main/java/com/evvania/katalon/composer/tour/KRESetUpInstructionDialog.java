/*
 * Shows tour setup instructions in a dialog whose only content is an embedded browser loading the
 * given URL. Closing the dialog without okClicked set first opens the cancellation survey.
 * Continuing keeps the dialog open, while skipping or asking for a reminder closes it and finishes
 * or stops the attached tour. Tracking and tour changes happen only when a tour was attached with
 * setCurrentTour.
 */
package com.evvania.katalon.composer.tour;

import com.evvania.katalon.composer.components.util.ComponentBuilder;
import com.evvania.katalon.composer.components.util.ComponentUtil;
import com.evvania.katalon.tracking.service.Trackings;
import com.evvania.katalon.webserver.WebViewController;

import org.apache.commons.lang3.SystemUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class KRESetUpInstructionDialog extends BaseSetUpInstructionDialog {

	private Composite body;

	private String url;

	private String title = "Open Command Prompt for KRE execution";

	/**
	 * False by default; setting it to true before closing bypasses the survey entirely.
	 */
	private boolean okClicked = false;

	private KatalonTour currentTour;

	public void setOkClicked(boolean state) {
		okClicked = state;
	}

	public KRESetUpInstructionDialog(Shell parentShell, String url) {
		super(parentShell);
		this.url = url;
	}

	@Override
	protected int getShellStyle() {
		// Adds a title bar and keeps the dialog above other windows.
		return super.getShellStyle() | SWT.TITLE | SWT.ON_TOP;
	}

	@Override
	protected void createContent(Composite container) {
		body = ComponentBuilder.gridContainer(container)
				.minWidth(995)
				.margin(0, 0, 0)
				.marginLeft(15)
				.build();
		createGuidings(body);
	}

	public void setDialogTitle(String dialogTitle) {
		this.title = dialogTitle;
	}

	public String getDialogTitle() {
		return title;
	}

	private void createGuidings(Composite parent) {
		// Called before the browser is built and handed the URL.
		WebViewController.getInstance().ensureStarted();
		Browser webview = ComponentBuilder.browser(parent)
				.defaultBrowserConfig()
				.fill()
				.minHeight(ComponentUtil.applyZoom(SystemUtils.IS_OS_MAC ? 510 : 380))
				.minWidth(ComponentUtil.applyZoom(SystemUtils.IS_OS_MAC ? 1300 : 960))
				.build();
		webview.setUrl(url);
	}

	@Override
	protected void adjustLayout() {
		// Child widths are adjusted before the base layout runs.
		ComponentUtil.adjustChildrenWidth(body);
		super.adjustLayout();
	}

	@Override
	public boolean close() {
		if (!okClicked) {
			TourCancellationSurvey tourCancellationSurveyDialog = new TourCancellationSurvey(getShell());
			// Any code other than 0, 1 or 16 skips the branches below and falls through to the
			// plain close at the end.
			int returnCode = tourCancellationSurveyDialog.open();
			// 0 keeps the dialog open and continues the tour
			if (returnCode == 0) {
				if (currentTour != null) {
					Trackings.trackTourAction(currentTour.getType().name(), TourAction.CONTINUE.name());
				}
				return false;
			}
			// 1 skips the tour
			else if (returnCode == 1) {
				if (currentTour != null) {
					// The tour is finished before the skip action is tracked, and the close
					// proceeds even when no tour is attached.
					currentTour.finish();
					Trackings.trackTourAction(currentTour.getType().name(), TourAction.SKIP.name());
				}
				return super.close();
			}
			// 16 stops the tour to be reminded later
			else if (returnCode == 16) {
				if (currentTour != null) {
					currentTour.stop();
					Trackings.trackTourAction(currentTour.getType().name(), TourAction.REMIND.name());
				}
				return super.close();
			}
		}
		return super.close();
	}

	@Override
	protected boolean isClosable() {
		return true;
	}

	public KatalonTour getCurrentTour() {
		return currentTour;
	}

	public void setCurrentTour(KatalonTour currentTour) {
		this.currentTour = currentTour;
	}

}
