/*
 * Signs the user in to a license server from an address, an email and a password. The submit
 * handler blocks the controls on the UI thread and starts signIn on a new thread. signIn points
 * the discovery controller at the typed address, checks that it is reachable, runs discovery and
 * activates with the password, sending every widget update back through UISynchronizeService.
 * serverUrl is seeded by initLicenseServerAddress and replaced on every edit of the address field.
 * On success the dialog closes through okPressed, and callers then read getSession and
 * getServerUrl.
 */
package com.evvania.katalon.activation.dialog;

import com.evvania.katalon.application.utils.ApplicationInfo;
import com.evvania.katalon.application.utils.LoginMethod;
import com.evvania.katalon.composer.components.controls.TextField;
import com.evvania.katalon.composer.components.services.UISynchronizeService;
import com.evvania.katalon.composer.components.util.AccessibilityUtil;
import com.evvania.katalon.composer.components.util.ColorUtil;
import com.evvania.katalon.composer.components.util.ComponentBuilder;
import com.evvania.katalon.composer.components.util.ComponentEventUtil;
import com.evvania.katalon.composer.components.util.ComponentUtil;
import com.evvania.katalon.composer.components.util.ControlUtil;
import com.evvania.katalon.composer.components.util.InputValidator;
import com.evvania.katalon.constants.DocumentationMessageConstants;
import com.evvania.katalon.constants.MessageConstants;
import com.evvania.katalon.discovery.core.services.IDiscoveryController;
import com.evvania.katalon.session.core.model.RememberMeOption;
import com.evvania.katalon.session.core.model.Session;
import com.evvania.katalon.session.core.model.exception.SessionException;
import com.evvania.katalon.session.core.services.ISessionController;
import com.evvania.katalon.session.core.services.ISessionService;
import com.evvania.katalon.tracking.service.Trackings;

import jakarta.inject.Inject;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

public class LicenseServerDialog extends BaseModernDialog {

    @Inject
    private ISessionController sessionController;

    @Inject
    ISessionService sessionService;

    @Inject
    private IDiscoveryController discoveryController;

    /**
     * White background shared by the address, email and password fields.
     */
    private static final Color INPUT_BACKGROUND_COLOR = ColorUtil.getColor("#FFFFFF");

    /**
     * Written on the UI thread by the address field's change handler and read by signIn on the
     * worker thread.
     */
    private String serverUrl;

    /**
     * Holds the email and password validation, and its result decides whether the sign-in button
     * is enabled.
     */
    private InputValidator validator;

    private TextField serverUrlInput;

    private TextField usernameInput;

    private TextField passwordInput;

    private Link statusLabel;

    private Canvas signInButton;

    private Link learnMoreLink;

    private Link cancelLink;

    /**
     * Every control built with addTo(blockedUIControls) lands here, and blockUI disables or
     * enables them as one group.
     */
    private Set<Control> blockedUIControls;

    /**
     * Assigned by signIn from the worker thread, and null until a sign-in attempt reaches
     * activateWithPassword.
     */
    private Session session;

    // For Tab traversal navigation
    private Set<Control> inputAndButtons = new LinkedHashSet<>();

    public LicenseServerDialog(Shell parentShell) {
        super(parentShell);
        blockedUIControls = new HashSet<>();

        // Enable Shift + Tab navigation for this dialog
        enableShiftTabNavigation();
    }

    /**
     * Call this before the content is created, because createLoginInfoContent copies serverUrl
     * into the address field only once; it relies on the injected discoveryController.
     */
    public void initLicenseServerAddress() {
        // Initialize default server URL from the discovery controller
        this.serverUrl = discoveryController.getDiscoveryServerUrl();
    }

    @Override
    protected Point getInitialSize() {
        return new Point(-1, -1); // Use default size
    }

    @Override
    protected void createContent(Composite container) {
        // A submit is ignored while the button is disabled, which covers invalid input and a
        // sign-in already in progress. The field texts are read here because SWT widgets may only
        // be touched on the UI thread.
        ComponentEventUtil.onSubmit(container, event -> {
            if (!signInButton.isEnabled()) {
                return;
            }
            String username = StringUtils.trim(usernameInput.getText());
            String password = passwordInput.getText();
            // Blocked here on the UI thread, so a second submit finds the button disabled before
            // the sign-in thread runs.
            blockUI(true);
            // The network calls run off the UI thread so the dialog stays responsive.
            new Thread(() -> signIn(username, password)).start();
        });

        // setupTabTraversal runs at the end of createBottomContent, so the header and fields must
        // already exist when it does.
        createHeaderContent(container);
        createLoginInfoContent(container);
        createBottomContent(container);
    }

    private void createHeaderContent(Composite container) {
        Composite header = ComponentBuilder.gridContainer(container, 2)
                .marginBottom(ComponentUtil.applyZoom(20))
                .fillHorizontal()
                .marginTop(ComponentUtil.applyZoom(20))
                .build();

        ComponentBuilder.label(header)
                .text(MessageConstants.LOG_IN_WITH_LICENSE_SERVER)
                .fontSize(18)
                .bold()
                .fillHorizontal()
                .build();

        // The link sits inside a focus-ring composite so that keyboard focus is visible, aligned
        // right in the second column of the header grid.
        Composite learnMoreWrapper = ComponentBuilder.gridContainer(header)
                .fillHorizontal()
                .right()
                .build();
        AccessibilityUtil.LinkFocusRing learnMoreFocusRing = AccessibilityUtil
                .createLinkFocusRing(learnMoreWrapper);
        learnMoreLink = ComponentBuilder.link(learnMoreFocusRing.ring)
                .linkButtonText("Learn more")
                .fontSize(10)
                .fillHorizontal()
                .cursorPointer()
                .onClick(event -> ComponentUtil.triggerLink(DocumentationMessageConstants.KATALON_ONPREMISE))
                .build();
        learnMoreFocusRing.attachLink(learnMoreLink);
    }

    private void createLoginInfoContent(Composite container) {
        // The address field takes focus on open, and its change handler keeps serverUrl in step
        // with the text.
        serverUrlInput = ComponentBuilder.textField(container)
                .placeholder(MessageConstants.LICENSE_SERVER_ADDRESS)
                .text(serverUrl)
                .background(INPUT_BACKGROUND_COLOR)
                .fillHorizontal()
                .forceFocus()
                .onChange(event -> {
                    serverUrl = ((TextField) event.widget).getText();
                })
                .addTo(blockedUIControls)
                .build();
        AccessibilityUtil.setAccessibleName(serverUrlInput, "License server address");
        AccessibilityUtil.addFocusStateTracking(serverUrlInput);

        validator = new InputValidator();
        // Toggles the sign-in button after each validation; the disposal check skips callbacks
        // that fire once the dialog's widgets are gone.
        validator.onValidation((validated, errors) -> {
            if (ControlUtil.isDisposed(signInButton)) {
                return;
            }
            ComponentUtil.setEnabledButton(signInButton, validated);
        });

        usernameInput = ComponentBuilder.textField(container)
                .placeholder(MessageConstants.PLACEHOLDER_EMAIL_ADDRESS)
                .background(INPUT_BACKGROUND_COLOR)
                .validateEmail(validator)
                .fillHorizontal()
                .addTo(blockedUIControls)
                .build();
        AccessibilityUtil.setAccessibleName(usernameInput, "Email address");
        AccessibilityUtil.addFocusStateTracking(usernameInput);

        passwordInput = ComponentBuilder.textField(container, 16384)
                .placeholder(MessageConstants.LBL_PASSWORD)
                .background(INPUT_BACKGROUND_COLOR)
                .validatePassword(validator)
                .fillHorizontal()
                .addTo(blockedUIControls)
                .build();
        AccessibilityUtil.setAccessibleName(passwordInput, "Password");
        AccessibilityUtil.addFocusStateTracking(passwordInput);

        // Hidden until setMessage or setErrorMessage first shows it.
        statusLabel = ComponentBuilder.link(container)
                .color(ColorUtil.getTextErrorColor())
                .fontSize(10)
                .fillHorizontal()
                .hide()
                .build();
        AccessibilityUtil.setAccessibleName(statusLabel, "Status message");
    }

    private void createBottomContent(Composite container) {
        Composite buttonBar = ComponentBuilder.gridContainer(container)
                .fillHorizontal()
                .marginTop(ComponentUtil.applyZoom(10))
                .marginBottom(ComponentUtil.applyZoom(5))
                .gridSpacing(applyZoom(15))
                .build();

        // Starts disabled until the validator passes. Its click handler only queues a tracking
        // event, while the sign-in itself is started by the submit handler in createContent.
        signInButton = ComponentBuilder.canvas(buttonBar)
                .text(MessageConstants.Account_LOG_IN)
                .submitButton()
                .bold().fontSize(14)
                .primaryButton3()
                .onClick(event -> UISynchronizeService.asyncExec(() -> {
                    Trackings.trackLoginDialogAction(
                            "sign-in",
                            Optional.of(RememberMeOption.isExplicitlyEnabled(sessionService.getRememberMeOption())));
                }))
                .disable()
                .autoHeight(45)
                .fillHorizontal()
                .addTo(blockedUIControls)
                .build();
        AccessibilityUtil.configureAccessibleButton(signInButton, MessageConstants.Account_LOG_IN);
        AccessibilityUtil.addFocusStateTracking(signInButton);

        Composite cancelButtonWrapper = ComponentBuilder.gridContainer(buttonBar)
                .fillHorizontal()
                .center()
                .build();
        // Pads the cancel link's focus ring by one zoom-scaled pixel on each side.
        AccessibilityUtil.LinkFocusRing cancelLinkFocusRing = AccessibilityUtil.createLinkFocusRing(cancelButtonWrapper,
                ComponentUtil.applyZoom(1),
                ComponentUtil.applyZoom(1),
                ComponentUtil.applyZoom(1),
                ComponentUtil.applyZoom(1));
        cancelLink = ComponentBuilder.link(cancelLinkFocusRing.ring)
                .linkButtonText("Cancel ")
                .fontSize(10)
                .fillHorizontal()
                .onSelection(event -> cancelPressed())
                .build();
        cancelLinkFocusRing.attachLink(cancelLink);

        // Setup Tab traversal order (must be after all controls are initialized)
        setupTabTraversal();
    }

    /**
     * Setup Tab/Arrow key navigation order for accessibility.
     * Order: Input fields -> Sign in button -> Cancel -> Learn more
     */
    private void setupTabTraversal() {
        // Clearing first means a repeated call does not stack entries. The LinkedHashSet keeps
        // insertion order, and that order is the tab order, with null or disposed controls left
        // out.
        inputAndButtons.clear();
        if (serverUrlInput != null && !serverUrlInput.isDisposed()) {
            inputAndButtons.add(serverUrlInput);
        }
        if (usernameInput != null && !usernameInput.isDisposed()) {
            inputAndButtons.add(usernameInput);
        }
        if (passwordInput != null && !passwordInput.isDisposed()) {
            inputAndButtons.add(passwordInput);
        }
        if (signInButton != null && !signInButton.isDisposed()) {
            inputAndButtons.add(signInButton);
        }
        if (cancelLink != null && !cancelLink.isDisposed()) {
            inputAndButtons.add(cancelLink);
        }
        if (learnMoreLink != null && !learnMoreLink.isDisposed()) {
            inputAndButtons.add(learnMoreLink);
        }

        KeyboardNavigationHelper keyboardHelper = new KeyboardNavigationHelper(getShell());
        keyboardHelper.setTabOrder(inputAndButtons);
        keyboardHelper.installTraverseFilter();
    }

    private void signIn(String username, String password) {
        String errorMessage = null;
        try {
            UISynchronizeService.syncExec(() -> blockUI(true));
            UISynchronizeService.syncExec(
                    () -> setMessage(MessageConstants.ActivationDialogV2_MSG_LOGIN));

            // Setting the URL first makes isOnline and discover target the typed address, and the
            // setting stays even if sign-in later fails.
            discoveryController.setDiscoveryServerUrl(serverUrl);
            // On an unreachable server the error names the address and the method returns early,
            // but the finally block still tracks the attempt and unblocks the UI.
            if (!discoveryController.isOnline()) {
                String message = MessageFormat.format(MessageConstants.MSG_UNABLE_TO_CONNECT_FORMAT, serverUrl);
                UISynchronizeService.syncExec(() -> setErrorMessage(message));
                return;
            }
            // Discover all APIs before authentication
            discoveryController.discover();
            // The field takes whatever activateWithPassword returns before isActivated is checked.
            session = sessionController.activateWithPassword(username, password);
            if (!sessionController.isActivated()) {
                UISynchronizeService.syncExec(() -> setErrorMessage("Authentication failed."));
                return;
            }
            ApplicationInfo.setLoginMethod(LoginMethod.CREDENTIAL);
            // okPressed is queued before the finally block's syncExec, so blockUI may run after
            // the dialog has closed, which is why blockUI checks disposal.
            UISynchronizeService.asyncExec(() -> {
                okPressed();
            });
        } catch (SessionException e) {
            // An HTML page or a JSON mapping failure in the message suggests the address is not a
            // license server API, so a fixed message replaces it.
            errorMessage = e.getMessage();
            if (errorMessage.contains("<!DOCTYPE html>") || errorMessage.contains("MismatchedInputException")) {
                errorMessage = "The license server address invalid!";
            }
            String message = errorMessage;
            // Only the text after the first colon is shown, for example "SessionException: Bad
            // password" becomes "Bad password".
            UISynchronizeService.syncExec(() -> setErrorMessage(extractMessageAfterColon(message)));
        } finally {
            // Runs on every path. errorMessage is non-null only when a SessionException was
            // caught, so the unreachable and failed-authentication paths are tracked without a
            // message.
            Trackings.trackActivation(
                    LoginMethod.CREDENTIAL,
                    sessionController.isActivated(),
                    errorMessage);

            UISynchronizeService.syncExec(() -> blockUI(false));
        }
    }

    /**
     * Returns "" for null and the whole string when it has no colon; otherwise it returns the
     * trimmed rest after the first colon, so "a: b: c" gives "b: c".
     */
    private String extractMessageAfterColon(String message) {
        if (message == null)
            return "";
        int colonIndex = message.indexOf(':');
        if (colonIndex == -1)
            return message;
        return message.substring(colonIndex + 1).trim();
    }

    /**
     * Disposal is checked because the worker thread may call this after the dialog closed.
     * Unblocking enables the button only if the validator still passes, so invalid input keeps it
     * disabled.
     */
    private void blockUI(boolean blocked) {
        if (signInButton.isDisposed()) {
            return;
        }
        AccessibilityUtil.setControlsBlocked(blockedUIControls, blocked);
        ComponentUtil.setEnabledButton(signInButton, !blocked && validator.isValidated());
    }

    /**
     * The status text is shown in success style, and pack resizes the shell to fit the wrapped
     * message.
     */
    private void setMessage(String message) {
        if (statusLabel.isDisposed()) {
            return;
        }
        ComponentUtil.show(statusLabel);
        ComponentUtil.showSuccess(statusLabel, ComponentUtil.autoWrapLinks(message), true);
        getShell().pack();
    }

    private void setErrorMessage(String message) {
        if (statusLabel.isDisposed()) {
            return;
        }
        ComponentUtil.show(statusLabel);
        ComponentUtil.showError(statusLabel, ComponentUtil.autoWrapLinks(message), true);
        getShell().pack();
    }

    /**
     * Null when no attempt reached activation.
     */
    public Session getSession() {
        return session;
    }

    public String getServerUrl() {
        return serverUrl;
    }

}
