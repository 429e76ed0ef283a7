/*
 * User-facing texts for the sign-in and activation dialogs, the toolbar's review popover, the
 * start page's tutorials and the tours' documentation links, grouped by the comments between them.
 * A text with {0} is a pattern whose placeholder the caller fills with the value its comment
 * names; every other text is shown as it is.
 */
package com.evvania.katalon.constants;

/**
 * Texts of the program's windows and dialogs.
 */
public class MessageConstants {

    // Sign-in dialogs
    public static final String ENTERPRISE_LOGIN_DIALOG_TITLE = "Sign in to Enterprise Edition";

    public static final String FREE_LOGIN_DIALOG_TITLE = "Sign in to get started";

    public static final String LBL_REMEMBER_ME = "Remember me";

    public static final String MSG_CHECKING_SERVER_STATUS = "Checking the server status...";

    /** {0}: the server's address */
    public static final String MSG_UNABLE_TO_CONNECT_FORMAT = "Unable to connect to {0}. Please check your network or proxy settings.";

    /**
     * Unlike the connection message above it, this text has no placeholder and names no server.
     */
    public static final String MSG_SSO_LOGIN_METHOD_NOT_SUPPORTED = "Single sign-on is not supported by this server.";

    public static final String ActivationDialogV2_MSG_LOGIN = "Signing in...";

    public static final String ActivationDialogV2_MSG_ACTIVATING = "Activating...";

    public static final String ActivationDialogV2_LBL_AGREE_TERM_V1 = "By activating, you agree to the";

    /**
     * The <a> and </a> tags mark the link part of this text. Shown after the V1 text, it completes
     * the sentence: "By activating, you agree to the Terms of Service".
     */
    public static final String ActivationDialogV2_LBL_AGREE_TERM_V2 = "<a>Terms of Service</a>";

    public static final String LOG_IN_WITH_LICENSE_SERVER = "Log in with License Server";

    public static final String LICENSE_SERVER_ADDRESS = "License server address";

    public static final String PLACEHOLDER_EMAIL_ADDRESS = "Email address";

    public static final String LBL_PASSWORD = "Password";

    /**
     * Same text as StringConstants.Account_LOG_IN, but the two are separate constants, so changing
     * one leaves the other as it is.
     */
    public static final String Account_LOG_IN = "Log in";

    /**
     * Title for choosing a licence file; GlobalStringConstants.LICENSE_FOLDER gives the folder
     * that chooser starts in.
     */
    public static final String DIALOG_SELECT_LICENSE = "Select a license file";

    // Toolbar review popover
    public static final String G2_REVIEW_POPOVER_TITLE = "Enjoying the product?";

    public static final String G2_REVIEW_POPOVER_DESCRIPTION = "Share your experience with other testers by writing a short review.";

    public static final String G2_REVIEW_POPOVER_BTN_LET_GO = "Let's go";

    /**
     * These two offline texts belong with the review popover: the message asks for a connection in
     * order to write a review.
     */
    public static final String OFFLINE_POPOVER_TITLE = "You are offline";

    public static final String OFFLINE_POPOVER_MESSAGE = "Connect to the internet to write a review.";

    // Start page and tutorials
    /** {0}: the version */
    public static final String PA_LBL_KATALON_VERSION = "Version {0}";

    public static final String TutorialPart_LBL_GETTING_STARTED = "Getting Started";

    public static final String TutorialPart_LBL_MARK_AS_READ = "Mark as read";

    public static final String TutorialPart_LBL_OVERVIEW = "Overview";

    public static final String TutorialPart_LBL_BACK = "Back";

    public static final String TutorialPart_LBL_NEXT = "Next";

    // Documentation opened by the tours
    public static final String DESKTOP_RECORD_DOCS_LINK = "https://docs.vendor.example/studio/desktop-testing/record-desktop-tests";

    /**
     * Like the tour link above it, this is a full address. Unlike DocumentationMessageConstants,
     * it is kept here with the tour texts.
     */
    public static final String MOBILE_RECORD_DOCS_LINK = "https://docs.vendor.example/studio/mobile-testing/record-mobile-tests";

    public static final String TEST_CLOUD_DOCS_LINK = "https://docs.vendor.example/testcloud/get-started";
}
