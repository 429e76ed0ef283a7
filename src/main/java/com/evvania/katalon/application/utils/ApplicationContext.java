package com.evvania.katalon.application.utils;

import java.util.Date;

/**
 * The signed-in user as the pages and tours read them. The sign-in stand-in never activates a session, so nothing
 * in this build fills them; the e-mail (the key of the user's profile) is set by a session that starts.
 */
public class ApplicationContext {

    private static final ApplicationContext INSTANCE = new ApplicationContext();

    private volatile String userEmail;

    private volatile String userFirstName;

    private volatile Date expirationTrial;

    public static ApplicationContext getInstance() {
        return INSTANCE;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getUserFirstName() {
        return userFirstName;
    }

    /**
     * When the user's trial ends; null when there is no trial.
     */
    public Date getExpirationTrial() {
        return expirationTrial;
    }
}
