/*
 * Shows a dialog asking whether to skip the onboarding tour, with three buttons whose handlers
 * each set a shared flag before closing. close() reads that flag: a close that no button started,
 * such as from the window frame, forces return code 0, while button-driven closes keep their own
 * code. Skipping also marks the first quick-start tour as done in the current user profile and
 * saves it.
 */
package com.evvania.katalon.composer.tour;

import com.evvania.katalon.application.helper.UserProfileHelper;
import com.evvania.katalon.application.userprofile.UserProfile;
import com.evvania.katalon.composer.components.util.ComponentBuilder;
import com.evvania.katalon.composer.quickstart.BaseQuickStartDialog;
import com.evvania.katalon.core.webui.util.OSUtil;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class TourCancellationSurvey extends BaseQuickStartDialog {
    /**
     * Label width in pixels: 520 on Mac, 500 elsewhere.
     */
    private final int CONTENT_WIDTH = OSUtil.isMac() ? 520 : 500;

    private boolean isActionButtonClicked = false;

    public TourCancellationSurvey(Shell parentShell) {
        super(parentShell);
    }

    @Override
    public String getDialogTitle() {
        return "You are about to skip the onboarding tour";
    }
    
    @Override
	protected void createContent(Composite container) {
    	Composite body = ComponentBuilder.gridContainer(container).margin(30).gridVerticalSpacing(10).build();
        
        createGuidings(body);
	}
    
    private void createGuidings(Composite parent) {
        String confirmQuestion = "Are you sure you do not want to see how your automated test looks like and how to run it?";
        ComponentBuilder.label(parent).text(confirmQuestion).width(CONTENT_WIDTH).build();
    }
    
    @Override
	protected void createButtons(Composite parent) {
    	final Composite buttonsCompositeWrapper = ComponentBuilder.gridContainer(parent).fill().build();
        Composite buttonsComposite = ComponentBuilder.gridContainer(buttonsCompositeWrapper, 3).right().margin(10).build();
        
        // Returns code 16 to the caller; setting the flag first stops close() from replacing that
        // code with 0.
        ComponentBuilder.canvas(buttonsComposite).text("Remind me later").linkButton().autoSizeMD(140).onClick(event -> {
        	isActionButtonClicked = true;
        	setReturnCode(16);
        	close();
        }).build();
        
        ComponentBuilder.canvas(buttonsComposite).text("Skip this tour").grayButton().autoSizeMD(140).onClick(event -> {
        	isActionButtonClicked = true;
        	// The profile is saved before the dialog closes, so the tour counts as done even
        	// though the dialog ends through cancel.
        	userCancelQuickStartTour();
        	cancelPressed();
        }).build();
        
        ComponentBuilder.canvas(buttonsComposite).text("Keep learning >>").primaryButton().autoSizeMD(180).onClick(event -> {
        	isActionButtonClicked = true;
        	okPressed();
        }).build();
	}

    @Override
    public boolean close() {
    	if (!isActionButtonClicked) {
        	setReturnCode(0);
        }
        return super.close();
    }

    @Override
    protected boolean isClosable() {
        return true;
    }
    
    public void userCancelQuickStartTour() {
        UserProfile userProfile = UserProfileHelper.getCurrentProfile();
        userProfile.setDoneFirstQuickStartTour(true);
        UserProfileHelper.saveProfile(userProfile);
    }
}
