package com.evvania.katalon.application.utils;

import java.util.Date;

/**
 * The signed-in user as the session knows them: set when a session starts and cleared when it ends.
 */
public class ApplicationContext {

    private static final ApplicationContext INSTANCE = new ApplicationContext();

    private volatile String userId;

    private volatile String userEmail;

    private volatile String userFirstName;

    private volatile Date expirationTrial;

    public static ApplicationContext getInstance() {
        return INSTANCE;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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

    public void setUserFirstName(String userFirstName) {
        this.userFirstName = userFirstName;
    }

    /**
     * When the user's trial ends; null when there is no trial.
     */
    public Date getExpirationTrial() {
        return expirationTrial;
    }

    public void setExpirationTrial(Date expirationTrial) {
        this.expirationTrial = expirationTrial;
    }
}
