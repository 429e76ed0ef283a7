package com.evvania.katalon.composer.handlers;

import com.evvania.katalon.composer.helpers.AuthenticationController;

/**
 * Asks the user to sign in: the program's sign-in (activation) is requested.
 */
public class KatalonStoreLoginHandler {

    public void execute() {
        AuthenticationController.getInstance().requestAuthentication();
    }
}
