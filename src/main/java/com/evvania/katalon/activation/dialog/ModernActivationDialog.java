/*
 * Runs the activation dialog's three sign-in paths: offline license, license server and single
 * sign-on. The offline and license-server paths hide this shell and open a child dialog whose
 * fields are injected from the bundle's service context. On success that path ends in okPressed;
 * otherwise the shell is shown again. SSO runs on a virtual thread that checks connectivity and
 * discovery and builds an authentication request. The request goes either to the system browser or
 * to an embedded login dialog, and handleSSOLogin then exchanges the token and completes
 * activation. The shared authRequest and session fields carry state between these steps, and
 * background work reaches the UI only through UISynchronizeService.
 */
package com.evvania.katalon.activation.dialog;

import com.evvania.katalon.application.utils.ApplicationInfo;
import com.evvania.katalon.application.utils.BrowserLaunchMode;
import com.evvania.katalon.application.utils.LoginMethod;
import com.evvania.katalon.composer.components.services.UISynchronizeService;
import com.evvania.katalon.composer.components.util.ComponentUtil;
import com.evvania.katalon.composer.helpers.SSOController;
import com.evvania.katalon.constants.MessageConstants;
import com.evvania.katalon.discovery.core.services.IDiscoveryController;
import com.evvania.katalon.marketing.core.model.MarketingUrl;
import com.evvania.katalon.marketing.core.model.MarketingWelcomePageContext;
import com.evvania.katalon.marketing.core.sevices.IMarketingService;
import com.evvania.katalon.session.core.model.AuthenticationRequest;
import com.evvania.katalon.session.core.model.AuthenticationResponse;
import com.evvania.katalon.session.core.model.AuthenticationToken;
import com.evvania.katalon.session.core.model.Session;
import com.evvania.katalon.session.core.model.exception.AuthenticationException;
import com.evvania.katalon.session.core.model.exception.SessionException;
import com.evvania.katalon.session.core.services.ISessionController;
import com.evvania.katalon.tracking.service.Trackings;
import com.evvania.katalon.webserver.WebViewController;

import jakarta.inject.Inject;

import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModernActivationDialog extends BaseModernActivationDialog {
    private static final Logger logger = LoggerFactory.getLogger(ModernActivationDialog.class);

    // Activation retry configuration
    public static final int ACTIVATION_RETRY_LIMIT = 3;
    public static final int ACTIVATION_RETRY_STATUS_CODE_FROM = 500;
    public static final int ACTIVATION_RETRY_STATUS_CODE_TO = 599;
    public static final int ACTIVATION_WAIT_TIME_BASE = 2;

    // Matches error messages containing JsonSyntaxException
    public static final Pattern ERROR_MESSAGE_REGEX = Pattern.compile(".*JsonSyntaxException.*");

    @Inject
    private IDiscoveryController discoveryController;

    @Inject
    private ISessionController sessionController;

    @Inject
    private IMarketingService marketingService;

    IEclipseContext context;

    /**
     * Stays null until the license-server path or handleSSOLogin stores a session; the offline
     * path never writes it, so getSession returns null after offline activation.
     */
    Session session = null;
    /**
     * Built on the SSO thread and later filled in by handleSSOLogin with the response's code and
     * context, so it must exist before any response is handled.
     */
    AuthenticationRequest authRequest;

    /**
     * Written both on the SSO thread and inside syncExec; it is reset to CANCEL before each SSO
     * attempt so an earlier OK cannot pass the check after the login dialog.
     */
    int dialogResult = Dialog.OK;

    public ModernActivationDialog(Shell parentShell) {
        this(parentShell, null);
    }

    public ModernActivationDialog(Shell parentShell, AuthenRequestOptions options) {
        super(parentShell, options);
        BundleContext bundleContext = FrameworkUtil.getBundle(ModernActivationDialog.class).getBundleContext();
        context = EclipseContextFactory.getServiceContext(bundleContext);
    }

    public Session getSession() {
        return session;
    }

    @Override
    protected void handleOfflineActivation() {
        // Hidden first so only the offline dialog is on screen; an OK from it closes this dialog
        // too, anything else shows and refocuses this shell.
        getShell().setVisible(false);

        OfflineActivationDialog offlineActivationDialog = new OfflineActivationDialog(getParentShell());
        ContextInjectionFactory.inject(offlineActivationDialog, context);

        if (offlineActivationDialog.open() == OK) {
            this.okPressed();
        } else {
            getShell().setVisible(true);
            getShell().forceActive();
        }
    }

    @Override
    protected void handleShellCloseEvent() {
        // An OK from the confirmation keeps the activation dialog open; any other result cancels
        // it on the UI thread.
        ActivationCloseConfirmationDialog confirmDialog = new ActivationCloseConfirmationDialog(getShell());
        int result = confirmDialog.open();

        if (result == OK) {
            return;
        }

        UISynchronizeService.syncExec(() -> cancelPressed());
    }

    @Override
    protected void handleSignInWithLicenseServer() {
        getShell().setVisible(false);
        LicenseServerDialog licenseServerDialog = new LicenseServerDialog(getParentShell());
        ContextInjectionFactory.inject(licenseServerDialog, context);
        licenseServerDialog.initLicenseServerAddress();

        // The shell is shown again before the result is checked, so a cancelled license-server
        // dialog returns the user to this dialog unchanged.
        int result = licenseServerDialog.open();
        getShell().setVisible(true);
        getShell().forceActive();
        if (result != OK) {
            return;
        }

        setMessage(MessageConstants.ActivationDialogV2_MSG_LOGIN);
        // The UI stays blocked while the session is taken from the license-server dialog and
        // okPressed closes this dialog.
        blockUI();

        session = licenseServerDialog.getSession();
        okPressed();
    }

    @Override
    protected void handleSignInWithSSO() {
        // Network and browser work runs off the UI thread; every early return still reaches the
        // finally block, which unblocks the UI and shows any error.
        Thread.ofVirtual().name("sso-signin-thread").start(() -> {
            String errorMessage = null;
            try {
                UISynchronizeService.syncExec(() -> blockUI(true));
                if (!isOnline()) {
                    errorMessage = getUnableToConnectMessage();
                    return;
                }

                if (!discoveryController.isDiscovered()) {
                    errorMessage = MessageConstants.MSG_SSO_LOGIN_METHOD_NOT_SUPPORTED;
                    return;
                }
                dialogResult = CANCEL;

                BrowserLaunchMode browserLaunchMode = ApplicationInfo.getBrowserLaunchMode();

                try {
                    // The web view controller is started before either request builder runs, in
                    // both launch modes.
                    WebViewController.getInstance().ensureStarted();
                    authRequest = (browserLaunchMode == BrowserLaunchMode.SYSTEM)
                            ? SSOController.getInstance().buildAuthenticationRequest()
                            : sessionController.setupAuthenticationRequest();
                } catch (SessionException | AuthenticationException e) {
                    // Only the text after the first colon is shown, so a message such as
                    // "SessionException: Invalid subdomain" appears as "Invalid subdomain".
                    errorMessage = extractMessageAfterColon(e.getMessage());
                } catch (Exception e) {
                    logger.error("Failed to handle SSO sign in: " + e.getMessage(), e);
                    // Details go only to the log; the visible message stays generic.
                    errorMessage = "Unknown error occurred.";
                }

                // No usable authentication request was built
                if (errorMessage != null) {
                    return;
                }

                String url = authRequest.getAuthenticationUrl();
                switch (browserLaunchMode) {
                    case SYSTEM:
                        // In system-browser mode this thread only opens the URL and ends. No
                        // response is handled here; handleSSOAuthenticationResponseGrabbed later
                        // reuses authRequest.
                        ComponentUtil.triggerLink(url);
                        break;
                    default:
                        LoginBrowserDialog loginDialog = new LoginBrowserDialog(getParentShell());

                        // open blocks inside syncExec until the login dialog closes, so the
                        // background thread waits here and reads the response only afterwards.
                        UISynchronizeService.syncExec(() -> {
                            loginDialog.create();
                            loginDialog.setAuthenticationRequest(authRequest);
                            dialogResult = loginDialog.open();
                        });

                        AuthenticationResponse authenticationResponse = loginDialog.getAuthenticationReponse();
                        // A redirect without a code gives no response to complete.
                        if (dialogResult != OK || authenticationResponse == null) {
                            return;
                        }

                        // Still on the background thread; errorMessage is null at this point,
                        // because every earlier error has already returned.
                        handleSSOLogin(authenticationResponse, errorMessage);

                }
            } finally {
                // Copied into a final local because the lambda cannot capture the reassigned
                // errorMessage.
                String finalErrorMessage = errorMessage;
                UISynchronizeService.syncExec(() -> {
                    blockUI(false);

                    if (finalErrorMessage != null) {
                        setErrorMessage(finalErrorMessage);
                    }
                });
            }
        });

    }

    /**
     * A null message gives "", a message without a colon is returned unchanged, and only the first
     * colon splits: "a: b: c" becomes "b: c".
     */
    private String extractMessageAfterColon(String message) {
        if (message == null) {
            return "";
        }

        int colonIndex = message.indexOf(':');
        if (colonIndex == -1) {
            return message;
        }

        return message.substring(colonIndex + 1).trim();
    }

    @Override
    protected void handleSSOAuthenticationResponseGrabbed(AuthenticationResponse response) {
        handleSSOLogin(response, null);
    }

    /*
     * NOTE: DO NOT SHOW DIAGNOSTIC STACK TRACE IN VISIBLE ANY ERROR MESSAGE
     */
    private void handleSSOLogin(AuthenticationResponse response, String errorMessage) {

        // Only a non-blank code is tracked; an empty code still goes on to the exchange below.
        if (StringUtils.isNotBlank(response.getCode())) {
            Trackings.trackSSOEvent("code-grabbed");
        }
        try{

            // When called from handleSignInWithSSO the UI is already blocked; this also covers
            // responses that arrive through handleSSOAuthenticationResponseGrabbed.
            UISynchronizeService.syncExec(() -> blockUI(true));

            // The response's fields overwrite the shared request. If no request was built yet, the
            // resulting exception falls into the generic branch and shows "Unknown error
            // occurred."
            authRequest.setIdpType(response.getIdpType());
            authRequest.setSubdomain(response.getSubdomain());
            authRequest.setCode(response.getCode());
            authRequest.setActionContext(response.getActionContext());

            logger.info("Received authentication response with context: " + response.getActionContext());

            UISynchronizeService.syncExec(() -> {
                setMessage(MessageConstants.ActivationDialogV2_MSG_LOGIN);
                // After a signup the shell is not brought forward, because a welcome page is
                // opened below once the token is exchanged.
                if (response.isPostSignupResponse()) {
                    logger.info("Skip going back to KS. Waiting for welcome redirect after signup");
                } else {
                    logger.info("Bring KS on top");
                    getShell().setVisible(true);
                    getShell().forceActive();
                }
            });

            // Blocking network exchange on the calling background thread; a SessionException here
            // is shown using the text after its first colon.
            AuthenticationToken katOneToken = sessionController.exchangeKatOneToken(authRequest);

            Trackings.trackSSOEvent("token-grabbed");

            if (response.isPostSignupResponse()) {
                AuthenticationToken katOneTokenRef = katOneToken;
                // The welcome URL is fetched on a separate virtual thread so activation continues
                // without waiting. Its failures are only logged, and the browser is launched
                // through asyncExec.
                Thread.ofVirtual().name("welcome-url-thread").start(() -> {
                    try {
                        MarketingUrl welcomeUrl = marketingService
                                .getUrl(new MarketingWelcomePageContext(), katOneTokenRef);
                        if (welcomeUrl != null && StringUtils.isNotBlank(welcomeUrl.getUrl())) {
                            logger.info("Opening welcome url: " + welcomeUrl.getUrl());
                            UISynchronizeService.asyncExec(() -> Program.launch(welcomeUrl.getUrl()));
                        } else {
                            logger.warn("Welcome url is unset or empty.");
                        }
                    } catch (Exception e) {
                        logger.warn("Failed to get welcome url: " + e.getMessage());
                    }
                });
            }

            session = sessionController.completeActivation(katOneToken, authRequest);

            // A missing admin token is only tracked; whether activation succeeded is decided
            // solely by isActivated below.
            if (Objects.isNull(session.getAdminToken())) {
                Trackings.trackSSOEvent("exchange-token-error");
            }

            if (sessionController.isActivated()) {
                ApplicationInfo.setLoginMethod(LoginMethod.SSO);
                // The return still runs the finally block with a null errorMessage, which unblocks
                // the UI and clears the message.
                UISynchronizeService.syncExec(() -> okPressed());
                return;
            }
            errorMessage = "Authentication failed.";

        } catch (SessionException e) {
            logger.error("Failed to handle SSO login", e);
            errorMessage = extractMessageAfterColon(e.getMessage());
        } catch (Exception e) {
            logger.error("Failed to handle SSO login", e);
            errorMessage = "Unknown error occurred.";
        } finally {
            // On success errorMessage is null, so tracking records a successful activation with no
            // error text.
            Trackings.trackActivation(LoginMethod.SSO, sessionController.isActivated(), errorMessage);
            String finalErrorMessage = errorMessage;
            UISynchronizeService.syncExec(() -> {
                blockUI(false);

                if (finalErrorMessage != null) {
                    setErrorMessage(finalErrorMessage);
                } else {
                    clearMessage();
                }
            });
        }
    }
}
