package com.evvania.katalon.session.core.model;

/**
 * Whether the sign-in is remembered for the next start. UNSET means the user never chose.
 */
public enum RememberMeOption {
    API_KEY, DO_NOT_REMEMBER, UNSET;

    public static boolean isExplicitlyEnabled(RememberMeOption option) {
        return option == API_KEY;
    }
}
