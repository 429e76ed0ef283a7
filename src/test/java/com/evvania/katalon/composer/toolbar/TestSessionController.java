/*
 * Supplies tests with a fixed signed-in session for a given licence type, built in the constructor
 * from a licence, a user, an account and empty user info. register publishes it as the session
 * controller with ranking 1000 while a test runs, and unregister withdraws it. deactivate records
 * the call and swaps in a new empty Session, and the getters read whichever session is current.
 * The sign-in and offline-licence methods throw UnsupportedOperationException, so a test that
 * reaches them fails at once.
 */
package com.evvania.katalon.composer.toolbar;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;

import com.evvania.katalon.session.core.model.Account;
import com.evvania.katalon.session.core.model.AdministrationManagedKsSetting;
import com.evvania.katalon.session.core.model.AuthenticationRequest;
import com.evvania.katalon.session.core.model.AuthenticationToken;
import com.evvania.katalon.session.core.model.License;
import com.evvania.katalon.session.core.model.LicenseType;
import com.evvania.katalon.session.core.model.Session;
import com.evvania.katalon.session.core.model.User;
import com.evvania.katalon.session.core.model.UserInfo;
import com.evvania.katalon.session.core.services.ISessionController;

/**
 * A signed-in session for tests, registered above the program's session service while a test runs.
 */
class TestSessionController implements ISessionController {

    /**
     * Not final, because deactivate replaces it.
     */
    private Session session;

    private ServiceRegistration<ISessionController> registration;

    /**
     * Tests read this after choosing Log out to check that the menu called deactivate.
     */
    boolean deactivated;

    TestSessionController(LicenseType licenseType) {
        // The account's last value, "test-account", is the one the account menu shows after
        // "Account:".
        session = new Session(new License(licenseType, "KSE", "tier", false, null), new User("tester@mail.test", "Tester"),
                new Account(7L, "account-uuid", "Test Account", "test-account"), new UserInfo(List.of()), null);
    }

    TestSessionController register() {
        BundleContext context = FrameworkUtil.getBundle(TestSessionController.class).getBundleContext();
        Hashtable<String, Object> properties = new Hashtable<>();
        properties.put(Constants.SERVICE_RANKING, Integer.valueOf(1000));
        // Services without a ranking rank 0, so 1000 makes lookups prefer this controller over the
        // program's.
        registration = context.registerService(ISessionController.class, this, properties);
        return this;
    }

    void unregister() {
        // Fails if register was not called first; each test registers one instance and unregisters
        // it once.
        registration.unregister();
    }

    @Override
    public Session getSession() {
        return session;
    }

    @Override
    public boolean isActivated() {
        // Activation is judged only by whether the current session holds a licence.
        return session.getLicense() != null;
    }

    @Override
    public void deactivate() {
        deactivated = true;
        // Replacing the session makes every later getter read the empty one instead of the
        // signed-in one.
        session = new Session();
    }

    @Override
    public UserInfo getUserInfo() {
        // Reads the current session, so after deactivate the user info comes from the empty
        // session.
        return session.getUserInfo();
    }

    @Override
    public AdministrationManagedKsSetting getAdministrationManagedKsSetting() {
        return null;
    }

    @Override
    public Date getExpirationOnline(String feature) {
        return null;
    }

    @Override
    public Session activateWithPassword(String email, String password) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AuthenticationRequest setupAuthenticationRequest() {
        throw new UnsupportedOperationException();
    }

    @Override
    public AuthenticationToken exchangeKatOneToken(AuthenticationRequest request) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Session completeActivation(AuthenticationToken token, AuthenticationRequest request) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean checkTestingOfflineLicense(File licenseFile) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void activateOffline(File licenseFile) {
        throw new UnsupportedOperationException();
    }
}
