/*
 * Texts for the program's menus, parts and messages: an error title and a proxy-settings error,
 * tutorial and about labels, the main toolbar's account menu and the start page's welcome banner.
 * A text with {0} takes one value from the caller, as its comment names (an e-mail, a domain, a
 * day count or a date); the other texts are fixed.
 */
package com.evvania.katalon.constants;

/**
 * Texts of the program's menus, parts and messages.
 */
public class StringConstants {

    public static final String ERROR_TITLE = "Error";

    public static final String PREF_MSG_UNABLE_TO_SAVE_PROXY_CONFIG = "Unable to save the proxy settings.";

    public static final String PA_TUTORIAL = "Tutorials";

    /**
     * A fixed message with no placeholder; the date it refers to is not part of the text.
     */
    public static final String About_MSG_CANNOT_GET_EXPIRATION_DATE = "Cannot get the expiration date";

    // Account menu of the main toolbar
    public static final String Account_LOG_IN = "Log in";

    /** {0}: the user's e-mail */
    public static final String Account_LOGIN_AS = "Logged in as {0}";

    /** {0}: the account's domain */
    public static final String Account_ACCOUNT = "Account: {0}";

    /**
     * The menu items from here to Account_LOG_OUT are plain labels with no placeholder.
     */
    public static final String Account_VIEW_DASHBOARD = "View dashboard";

    public static final String Account_VIEW_TEST_EXECUTION = "View test execution";

    public static final String Account_VISIT_PLUGIN = "Visit plugin store";

    public static final String Account_RELOAD_PLUGIN = "Reload plugins";

    public static final String Account_MANAGE_PLUGIN = "Manage plugins";

    public static final String Account_MANAGE_API_KEY = "Manage API keys";

    public static final String Account_LOG_OUT = "Log out";

    // Welcome banner of the start page
    public static final String WelcomeTopPart_KSE_WELCOME_MSG = "Welcome to Enterprise Edition";

    /**
     * The Enterprise banner has only this info text and no call-to-action text.
     */
    public static final String WelcomeTopPart_KSE_INFO = "You are using an Enterprise license.";

    /** {0}: the days left */
    public static final String WelcomeTopPart_TRIAL_INFO = "Your trial ends in {0} days.";

    /**
     * The trial, free-business and free-personal info texts each have a matching _CTA text, used
     * as the banner's action label.
     */
    public static final String WelcomeTopPart_TRIAL_CTA = "Upgrade now";

    public static final String WelcomeTopPart_KS_WELCOME_MSG = "Welcome";

    /** {0}: the date the trial ended */
    public static final String WelcomeTopPart_FREE_BUSINESS_INFO = "Your trial ended on {0}.";

    public static final String WelcomeTopPart_FREE_BUSINESS_CTA = "See plans";

    public static final String WelcomeTopPart_FREE_PERSONAL_INFO = "You are using the free edition.";

    public static final String WelcomeTopPart_FREE_PERSONAL_CTA = "Sign up for a trial";

    public static final String WelcomeTopPart_HELP_CENTER = "Help Center";

    public static final String WelcomeTopPart_PLUGINS_STORE = "Plugin Store";

    /**
     * Same text as PA_TUTORIAL, but kept as a separate constant for the banner.
     */
    public static final String WelcomeTopPart_TUTORIALS = "Tutorials";
}
