/*
 * Provides a popover with no inner content whose showing and hiding are animated fades. Closing
 * fades it out and then calls the onClose listener, if one is set, with a null event, so that
 * listener must not read fields from the event.
 */
package com.evvania.katalon.composer.toolbar;

import com.evvania.katalon.application.helper.UserProfileHelper;
import com.evvania.katalon.application.userprofile.UserProfile;
import com.evvania.katalon.composer.components.impl.overlay.Popover;
import com.evvania.katalon.composer.components.util.AnimationUtil;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

public class CommunitySurveyPopover extends Popover {
    
    public CommunitySurveyPopover(Shell parent, Widget target, int style, int preferredPosition) {
        super(parent, target, style, preferredPosition, true);
        
    }

    @Override
    protected void createInnerContent(Composite parent) {
    }
    
    @Override
    public void fakeOpen() {
        AnimationUtil.fadeIn(this);
    }

    @Override
    public void fakeClose() {
        AnimationUtil.fadeOut(this);
        if (getOnClose() != null) {
            getOnClose().handleEvent(null);
        }
    }

    
    /**
     * Loads the current profile, sets its skip-feedback flag and saves it, so the choice persists
     * after this popover is gone.
     */
    private void markSkipFeedBack() {
        UserProfile curUser = UserProfileHelper.getCurrentProfile();
        curUser.setSkipFeedback(true);
        UserProfileHelper.saveProfile(curUser);
    }
}
