package com.evvania.katalon.session.core.services;

import com.evvania.katalon.session.core.model.AdministrationManagedKsSetting;
import com.evvania.katalon.session.core.model.AuthenticationRequest;
import com.evvania.katalon.session.core.model.AuthenticationToken;
import com.evvania.katalon.session.core.model.Session;
import com.evvania.katalon.session.core.model.UserInfo;
import com.evvania.katalon.session.core.model.exception.SessionException;

import java.io.File;
import java.util.Date;

/**
 * The licence authority: signs in (by password on a licence server, by browser or by an offline
 * licence file) and says whether the program is activated. Only {@link #isActivated()}, read right
 * after an attempt, decides whether that attempt activated the program.
 */
public interface ISessionController {

    /**
     * The current session, never null; it has no licence until the program is activated.
     */
    Session getSession();

    boolean isActivated();

    UserInfo getUserInfo();

    AdministrationManagedKsSetting getAdministrationManagedKsSetting();

    /**
     * Expiration date that the licence server holds for the given feature (e.g. "ENGINE").
     */
    Date getExpirationOnline(String feature) throws SessionException;

    Session activateWithPassword(String email, String password) throws SessionException;

    /**
     * Builds a browser sign-in request whose page redirects to the request's redirect URI.
     */
    AuthenticationRequest setupAuthenticationRequest() throws SessionException;

    AuthenticationToken exchangeKatOneToken(AuthenticationRequest request) throws SessionException;

    Session completeActivation(AuthenticationToken token, AuthenticationRequest request) throws SessionException;

    /**
     * True when the file is a testing licence that names this machine's id. It never activates.
     */
    boolean checkTestingOfflineLicense(File licenseFile) throws SessionException;

    void activateOffline(File licenseFile) throws SessionException;

    /**
     * Ends the session (logs out): afterwards the program is not activated.
     */
    void deactivate();
}
