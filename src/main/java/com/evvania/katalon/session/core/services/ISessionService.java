package com.evvania.katalon.session.core.services;

import com.evvania.katalon.session.core.model.RememberMeOption;

/**
 * Keeps the user's sign-in choices between starts.
 */
public interface ISessionService {

    RememberMeOption getRememberMeOption();

    void setRememberMeOption(RememberMeOption option);
}
