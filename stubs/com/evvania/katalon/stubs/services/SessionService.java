/*
 * Stand-in for the vendor's session settings service: keeps the remember-me choice in the program's
 * instance preferences.
 */
package com.evvania.katalon.stubs.services;

import com.evvania.katalon.session.core.model.RememberMeOption;
import com.evvania.katalon.session.core.services.ISessionService;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

public class SessionService implements ISessionService {

    private static final String REMEMBER_ME_OPTION = "rememberMeOption";

    @Override
    public RememberMeOption getRememberMeOption() {
        String option = preferences().get(REMEMBER_ME_OPTION, RememberMeOption.UNSET.name());
        try {
            return RememberMeOption.valueOf(option);
        } catch (IllegalArgumentException e) {
            return RememberMeOption.UNSET;
        }
    }

    @Override
    public void setRememberMeOption(RememberMeOption option) {
        IEclipsePreferences preferences = preferences();
        preferences.put(REMEMBER_ME_OPTION, option.name());
        try {
            preferences.flush();
        } catch (BackingStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    private static IEclipsePreferences preferences() {
        return InstanceScope.INSTANCE.getNode("com.evvania.katalon.session");
    }
}
