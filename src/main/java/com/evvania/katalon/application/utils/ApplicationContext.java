package com.evvania.katalon.application.utils;

import com.evvania.katalon.session.core.model.License;
import com.evvania.katalon.session.core.model.LicenseType;
import com.evvania.katalon.session.core.model.Session;

import java.util.Date;

/**
 * The signed-in user as the pages and tours read them, taken from the session once the program is activated; the
 * e-mail is the key of the user's profile.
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

    /**
     * Takes the user of an activated session: the e-mail, the first name and, for a TRIAL or FREE licence, the end of
     * the trial (the licence's expiration date, in seconds).
     */
    public void setSession(Session session) {
        userEmail = session.getUser().getEmail();
        userFirstName = session.getUser().getFirstName();
        License license = session.getLicense();
        boolean trial = license.getLicenseType() == LicenseType.TRIAL || license.getLicenseType() == LicenseType.FREE;
        expirationTrial = trial && license.getExpirationDate() != null ? new Date(license.getExpirationDate() * 1000L)
                : null;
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
