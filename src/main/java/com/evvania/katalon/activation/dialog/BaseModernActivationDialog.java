/*
 * Builds an abstract SWT sign-in dialog with a browser login button and, on non-Free editions,
 * license server and offline license buttons plus a remember-me checkbox; subclasses supply the
 * actual sign-in handlers. On non-Linux systems the constructor opens a translucent modal overlay
 * over the given shell and uses it as the dialog's parent, and close() shuts it. Canvas buttons
 * share one debounced action across mouse, key and Return input, and a deferred step replaces SWT
 * tab lists with a custom order handed to a KeyboardNavigationHelper. A hidden message area shows
 * status or errors, while discovery runs on a background thread that drives blockUI and messages
 * through synchronous UI calls.
 */
package com.evvania.katalon.activation.dialog;

import com.evvania.katalon.composer.components.controls.TextField;
import com.evvania.katalon.composer.components.impl.overlay.OverlayShell;
import com.evvania.katalon.composer.components.services.UISynchronizeService;
import com.evvania.katalon.composer.components.util.AccessibilityUtil;
import com.evvania.katalon.composer.components.util.ColorUtil;
import com.evvania.katalon.composer.components.util.ComponentBuilder;
import com.evvania.katalon.composer.components.util.ComponentUtil;
import com.evvania.katalon.constants.DocumentationMessageConstants;
import com.evvania.katalon.constants.MessageConstants;
import com.evvania.katalon.core.model.KatalonEdition;
import com.evvania.katalon.core.util.ApplicationEdition;
import com.evvania.katalon.discovery.core.services.IDiscoveryController;
import com.evvania.katalon.session.core.model.AuthenticationResponse;
import com.evvania.katalon.session.core.model.RememberMeOption;
import com.evvania.katalon.session.core.services.ISessionService;
import com.evvania.katalon.tracking.service.Trackings;

import jakarta.inject.Inject;

import java.text.MessageFormat;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseModernActivationDialog extends BaseModernDialog {

    private static final Logger logger = LoggerFactory.getLogger(BaseModernActivationDialog.class);

    /**
     * matches() must cover the whole message, so the leading and trailing wildcards accept the
     * phrase anywhere; without DOTALL the dot skips line breaks, so a multi-line message does not
     * match even if one line holds the phrase.
     */
    private static final Pattern DOWNLOAD_FREE_PACKAGE = Pattern.compile(".*download the free package.*");

    /**
     * Used to check discovery and online state, to rerun discovery and to supply the server URL
     * for the unable-to-connect message.
     */
    @Inject
    IDiscoveryController discoveryController;
    /**
     * Holds the persisted remember-me option that the checkbox reads at build time and writes on
     * every toggle.
     */
    @Inject
    ISessionService sessionService;
    /**
     * Carries the SSO response event; the subscription made in createContent is removed in
     * close().
     */
    @Inject
    private IEventBroker eventBroker;
    /** The context the dialog was made in: the workbench's, or the OSGi services' before it starts. */
    @Inject
    private IEclipseContext eclipseContext;

    /**
     * Auto height for the primary button; secondary buttons use this plus 5, so 40 and 45 before
     * zoom.
     */
    private static final int SOCIAL_BUTTON_SIZE = 40;
    private static final int LOGIN_GLOBE_ICON_SIZE = 24;
    private static final int ERROR_ICON_SIZE = 40;
    private TextField usernameInput;
    private TextField passwordInput;

    /**
     * The license server and offline buttons are created only on non-Free editions and stay null
     * otherwise, which is why every use checks for null.
     */
    private Canvas browserLoginBtn;
    private Canvas licenseServerLoginBtn;
    private Canvas offlineLicenseLoginInBtn;

    /**
     * Null on the Free edition, where no checkbox is built.
     */
    private Button rememberMeCheckbox;
    private Link statusLabel;
    private Link troubleshootLink;
    private Link downloadFreeEditionLink;
    private Link advancedSettingsLink;
    /**
     * Never null after construction, since a null argument is replaced by default options.
     */
    protected AuthenRequestOptions options;
    /**
     * The shell passed in, kept apart from the overlay that becomes the dialog's parent on
     * non-Linux systems; close() brings it back to the front.
     */
    private Shell realParentShell;

    /**
     * Insertion order is the keyboard tab order, and the same set is what blockUI disables; it
     * stays empty until the deferred focus setup runs.
     */
    private Set<Control> inputAndButtons = new LinkedHashSet<>();

    /**
     * Null until the deferred step in configureInitialFocusAndTabOrder creates it.
     */
    private KeyboardNavigationHelper keyboardHelper;

    /**
     * Set once a post-signup SSO response arrives; close() reads it to decide whether to refocus
     * the parent shell.
     */
    private boolean gotSignupResponse = false;

    private Label errorIcon;
    private Composite messageContentComposite;

    /**
     * Drops runs that come within debounceMs of the last accepted run. With 150 ms: a run at 1000
     * fires, one at 1100 is dropped (100 is not over 150), one at 1151 fires. Dropped runs do not
     * reset the timer, and with lastExecutionTime at 0 the first run always fires.
     */
    private static class DebouncedAction {
        private final Runnable action;
        private final long debounceMs;
        private long lastExecutionTime = 0;

        DebouncedAction(Runnable action, long debounceMs) {
            this.action = action;
            this.debounceMs = debounceMs;
        }

        void run() {
            long now = System.currentTimeMillis();
            if (now - lastExecutionTime > debounceMs) {
                lastExecutionTime = now;
                action.run();
            }
        }
    }

    /**
     * The username is trimmed, the password is returned exactly as typed.
     */
    public String getUsername() {
        return StringUtils.trim(usernameInput.getText());
    }

    public String getPassword() {
        return passwordInput.getText();
    }

    /**
     * Records a post-signup response before delegating, so the flag is already set when the
     * subclass handler closes the dialog.
     */
    private final EventHandler onSsoAuthResponseGrabbed = event -> {
        AuthenticationResponse response = (AuthenticationResponse) event.getProperty(IEventBroker.DATA);
        if (response.isPostSignupResponse()) {
            gotSignupResponse = true;
        }
        handleSSOAuthenticationResponseGrabbed(response);
    };

    /**
     * The superclass receives the overlay shell from initBackdrop, not the given shell, so
     * getParentShell() later returns the overlay on non-Linux systems.
     */
    protected BaseModernActivationDialog(Shell parentShell, AuthenRequestOptions options) {
        super(initBackdrop(parentShell));
        this.realParentShell = parentShell;
        this.options = options != null ? options : new AuthenRequestOptions();
    }

    /**
     * On Linux the given shell is used as is with no overlay; elsewhere a primary-modal overlay
     * with alpha 200 of 255 is opened over it and its shell is returned to serve as the dialog's
     * parent.
     */
    protected static Shell initBackdrop(Shell parentShell) {
        if (SystemUtils.IS_OS_LINUX) {
            return parentShell;
        }
        OverlayShell backdrop = new OverlayShell(parentShell, SWT.PRIMARY_MODAL);
        backdrop.setBackground(ColorUtil.themeColor("#E3E3E3", "#000"));
        backdrop.setAlpha(200);
        backdrop.open();
        return backdrop.getShell();
    }

    @Override
    protected Point getInitialSize() {
        // Simple mode fixes the width at 470 and leaves the height at SWT.DEFAULT.
        return options.isSimpleMode() ? new Point(470, SWT.DEFAULT) : super.getInitialSize();
    }

    /**
     * Outside simple mode the title is empty because the content shows its own header label.
     */
    @Override
    public String getDialogTitle() {
        return options.isSimpleMode() ? "Katalon account" : "";
    }
    
    @Override
    protected boolean useButtonBar() {
        return !options.isSimpleMode();
    }

    /**
     * Steps run in order: header, browser button, message area, event subscription,
     * edition-specific controls, a discovery check, then focus setup, which must come last because
     * it collects the controls built before it.
     */
    @Override
    protected void createContent(Composite container) {
        Composite header = ComponentBuilder.gridContainer(container)
                .marginBottom(ComponentUtil.applyZoom(16))
                .fillHorizontal().build();

        ComponentBuilder.label(header)
                .text(ApplicationEdition.get().equals(KatalonEdition.ENTERPRISE) ? 
                      MessageConstants.ENTERPRISE_LOGIN_DIALOG_TITLE : MessageConstants.FREE_LOGIN_DIALOG_TITLE)
                .fontSize(18)
                .bold()
                .textCenter()
                .fillHorizontal().build();
        
        // Ensure header has correct size from the start
        getShell().pack();

        Composite loginButtonsGroup = ComponentBuilder.gridContainer(container)
                .gridSpacing(applyZoom(6))
                .fillHorizontal()
                .build();

        // Each action clears any earlier message first, so a stale error is gone before the new
        // attempt reports anything.
        Runnable browserLoginAction = () -> {
            clearMessage();
            Trackings.trackLoginDialogAction("sign-in-browser",
                    Optional.of(RememberMeOption.isExplicitlyEnabled(sessionService.getRememberMeOption())));
            handleSignInWithSSO();
        };
        browserLoginBtn = setupPrimaryCanvasButton(loginButtonsGroup, "Log in from Browser", browserLoginAction);

        // The message area sits inside the button group, directly below the browser button.
        createMessageContent(loginButtonsGroup);

        eventBroker.subscribe("AUTHENTICATION_RESPONSE_GRABBED", onSsoAuthResponseGrabbed);


        // The alternate login options and the remember-me checkbox exist only on editions other
        // than Free.
        if (KatalonEdition.FREE != ApplicationEdition.get()) {
            // Three columns so the label sits between two separators.
            Composite orWrapper = ComponentBuilder.gridContainer(loginButtonsGroup, 3)
                    .marginVertical(applyZoom(10))
                    .gridSpacing(0)
                    .fillHorizontal()
                    .build();

            ComponentBuilder.separator(orWrapper).gridSpacing(0).build();

            ComponentBuilder.label(orWrapper)
                    .text("or log in with")
                    .gridSpacing(0)
                    .color(ColorUtil.getColor("#919299"))
                    .fontSize(12)
                    .marginBottom(4)
                    .textCenter()
                    .fillHorizontal()
                    .build();

            ComponentBuilder.separator(orWrapper).gridSpacing(0).build();

            // Two equal-width columns split the row evenly between the two secondary buttons; the
            // top margin applies only in simple mode.
            Composite alternateLoginButtonBar = ComponentBuilder.gridContainer(container, 2, true)
                    .fillHorizontal()
                    .marginTop(options.isSimpleMode() ? applyZoom(10) : 0)
                    .marginBottom(applyZoom(10))
                    .gridSpacing(applyZoom(10))
                    .build();

            Color secondaryButtonDisabledColor = ColorUtil.themeColor(ColorUtil.getColor("#18181A"),
                    ColorUtil.getTextWhiteColor());
            Color secondaryButtonDisabledBackgroundColor = ColorUtil.themeColor(ColorUtil.getWhiteBackgroundColor(),
                    ColorUtil.getColor("#525658"));
            Runnable licenseServerAction = () -> {
                clearMessage();
                Trackings.trackLoginDialogAction("license-server",
                        Optional.of(RememberMeOption.isExplicitlyEnabled(sessionService.getRememberMeOption())));
                handleSignInWithLicenseServer();
            };
            licenseServerLoginBtn = setupCanvasButton(alternateLoginButtonBar, "License server",
                    secondaryButtonDisabledColor, secondaryButtonDisabledBackgroundColor, licenseServerAction);
            
            Runnable offlineLicenseAction = () -> {
                clearMessage();
                // Unlike the other two actions, offline activation reports no remember-me state to
                // tracking.
                Trackings.trackLoginDialogAction("offline-activation", Optional.empty());
                handleOfflineActivation();
            };
            offlineLicenseLoginInBtn = setupCanvasButton(alternateLoginButtonBar, "Offline license",
                    secondaryButtonDisabledColor, secondaryButtonDisabledBackgroundColor, offlineLicenseAction);

            rememberMeCheckbox = ComponentBuilder.checkBox(container)
                    .text(MessageConstants.LBL_REMEMBER_ME)
                    .onSelection(event -> {
                        saveRememberMeOptionFromCheckboxState();
                    })
                    .build();
            AccessibilityUtil.addFocusStateTracking(rememberMeCheckbox);
            // Tab traversal is left to the keyboard helper, which includes the checkbox in its own
            // order.
            AccessibilityUtil.suppressTabTraversal(rememberMeCheckbox);
            // The box starts checked for API_KEY and for UNSET; an UNSET option is saved at once,
            // so a first run stores API_KEY and later runs read it back as checked.
            RememberMeOption rememberMeOption = sessionService.getRememberMeOption();
            rememberMeCheckbox.setSelection(
                    rememberMeOption == RememberMeOption.API_KEY || rememberMeOption == RememberMeOption.UNSET);
            if (rememberMeOption == RememberMeOption.UNSET) {
                saveRememberMeOptionFromCheckboxState();
            }
        } else {
            // On the Free edition a small empty spacer stands in for the separator row.
            ComponentBuilder.gridContainer(loginButtonsGroup)
                    .marginVertical(applyZoom(3))
                    .gridSpacing(0)
                    .fillHorizontal().build();
        }

        // When discovery has not completed, the connection error is shown as soon as the dialog is
        // built.
        if (!discoveryController.isDiscovered()) {
            showUnableToConnectMessage();
        }

        configureInitialFocusAndTabOrder();
    }

    @Override
    protected void createButtons(Composite parent) {
        // Holds the Advanced settings link, which lets the user change settings and rerun
        // discovery.
        Composite buttonBarContainer = ComponentBuilder.gridContainer(parent)
                .marginBottom(applyZoom(4))
                .fillHorizontal()
                .center()
                .color(ColorUtil.GRAY_BADGE_COLOR)
                .build();

        Composite linkWrapper = ComponentBuilder.gridContainer(buttonBarContainer)
                .fillHorizontal()
                .left()
                .build();

        AccessibilityUtil.LinkFocusRing focusRing = AccessibilityUtil.createLinkFocusRing(linkWrapper, applyZoom(2),
                applyZoom(3), applyZoom(2), applyZoom(3));
        advancedSettingsLink = ComponentBuilder.link(focusRing.ring)
                .linkButtonText("Advanced settings")
                .fontSize(10)
                .cursorPointer()
                .onSelection(event -> {
                    Trackings.trackLoginDialogAction("proxy-settings", Optional.empty());
                    // The settings dialog is injected from the same context as this one; only an
                    // OK result triggers rediscovery.
                    AdvancedSettingsDialog advancedSettingDialog = new AdvancedSettingsDialog(getShell());
                    ContextInjectionFactory.inject(advancedSettingDialog, eclipseContext);
                    if (advancedSettingDialog.open() == AdvancedSettingsDialog.OK) {
                        discoverEndpoints();
                    }
                })
                .build();
        focusRing.attachLink(advancedSettingsLink);
        AccessibilityUtil.configureAccessibleLink(advancedSettingsLink, "Advanced settings");
        AccessibilityUtil.addFocusStateTracking(advancedSettingsLink);
        AccessibilityUtil.suppressTabTraversal(advancedSettingsLink);
    }

    /**
     * Wires the primary blue button with a globe icon; it gets the same handlers as the secondary
     * buttons.
     */
    private Canvas setupPrimaryCanvasButton(Composite parent, String label, Runnable action) {
        Canvas button = ComponentBuilder.canvas(parent)
                .text(label)
                .image("login_globe.png", SWT.LEFT)
                .imageSize(applyZoom(LOGIN_GLOBE_ICON_SIZE), applyZoom(LOGIN_GLOBE_ICON_SIZE))
                .applyPrimaryButtonStyle3WithCustomDisableColors(ColorUtil.getTextWhiteColor(),
                        ColorUtil.getColor("#2236E5"),
                        ColorUtil.getColor("#2133D1"))
                .autoHeight(SOCIAL_BUTTON_SIZE)
                .fontSize(14)
                .bold()
                .fillHorizontal()
                .build();
        
        setupUnifiedButtonHandlers(button, label, action);
        // A redraw is requested because the canvas paints its label and styling itself.
        button.redraw();

        return button;
    }

    private Canvas setupCanvasButton(Composite parent, String label, Color disabledColor, Color disabledBackgroundColor,
            Runnable action) {
        Canvas button = ComponentBuilder.canvas(parent)
                .text(label)
                .applySecondaryButtonStyleWithCustomDisabledColor(disabledColor, disabledBackgroundColor)
                .bold()
                .fontSize(14)
                .autoHeight(SOCIAL_BUTTON_SIZE + 5)
                .fillHorizontal()
                .build();

        setupUnifiedButtonHandlers(button, label, action);
        button.redraw();
        return button;
    }

    /**
     * One DebouncedAction per button is shared by mouse, keyboard activation and Return, so one
     * user action that reaches more than one of these listeners within 150 ms runs only once.
     */
    private void setupUnifiedButtonHandlers(Canvas button, String label, Runnable action) {
        if (button == null || action == null) {
            return;
        }

        configureButtonAccessibility(button, label);
        DebouncedAction debouncedAction = new DebouncedAction(action, 150);
        setupButtonMouseHandler(button, debouncedAction);
        AccessibilityUtil.addKeyboardActivation(button, () -> debouncedAction.run());
        setupButtonTraverseHandler(button, debouncedAction);
        AccessibilityUtil.addFocusStateTracking(button);
    }

    private void configureButtonAccessibility(Canvas button, String label) {
        AccessibilityUtil.setAccessibleName(button, label);
        ComponentUtil.setTitle(button, label);
        AccessibilityUtil.setAccessibleRole(button, ACC.ROLE_PUSHBUTTON);
        // Tab index 0 keeps the canvas in the natural focus order for assistive access.
        ComponentUtil.setTabIndex(button, 0);
    }

    private void setupButtonMouseHandler(Canvas button, DebouncedAction action) {
        button.addListener(SWT.MouseDown, e -> {
            // Only the primary mouse button triggers the action.
            if (e.button == 1) {
                action.run();
            }
        });
    }

    /**
     * Return runs the action and is consumed; Tab traversal is cancelled here so only the helper's
     * traverse filter moves focus.
     */
    private void setupButtonTraverseHandler(Canvas button, DebouncedAction action) {
        button.addListener(SWT.Traverse, e -> {
            if (e.detail == SWT.TRAVERSE_RETURN) {
                e.doit = false;
                action.run();
            } else if (AccessibilityUtil.isTabTraverseEvent(e)) {
                e.doit = false;
            }
        });
    }

    /**
     * Order: browser button, Troubleshoot, Download Free Edition, license server, offline license,
     * checkbox, Advanced settings. Null or disposed controls are skipped, so on the Free edition
     * only the browser button, the two links and Advanced settings remain; links are added even
     * while hidden.
     */
    private void rebuildTabOrder() {
        inputAndButtons.clear();
        if (browserLoginBtn != null && !browserLoginBtn.isDisposed()) {
            inputAndButtons.add(browserLoginBtn);
        }
        if (troubleshootLink != null && !troubleshootLink.isDisposed()) {
            inputAndButtons.add(troubleshootLink);
        }
        if (downloadFreeEditionLink != null && !downloadFreeEditionLink.isDisposed()) {
            inputAndButtons.add(downloadFreeEditionLink);
        }
        if (licenseServerLoginBtn != null && !licenseServerLoginBtn.isDisposed()) {
            inputAndButtons.add(licenseServerLoginBtn);
        }
        if (offlineLicenseLoginInBtn != null && !offlineLicenseLoginInBtn.isDisposed()) {
            inputAndButtons.add(offlineLicenseLoginInBtn);
        }
        if (rememberMeCheckbox != null && !rememberMeCheckbox.isDisposed()) {
            inputAndButtons.add(rememberMeCheckbox);
        }
        if (advancedSettingsLink != null && !advancedSettingsLink.isDisposed()) {
            inputAndButtons.add(advancedSettingsLink);
        }
    }

    /**
     * Deferred with asyncExec so it runs after the current UI work, letting controls built after
     * createContent returns, such as the Advanced settings link, be collected if they exist by
     * then.
     */
    private void configureInitialFocusAndTabOrder() {
        Shell shell = getShell();
        if (shell == null || shell.isDisposed()) {
            return;
        }
        
        shell.getDisplay().asyncExec(() -> {
            if (shell.isDisposed()) {
                return;
            }
            
            rebuildTabOrder();
            
            // Empty tab lists on every nested composite stop native SWT traversal from competing
            // with the helper's order.
            for (Control child : shell.getChildren()) {
                if (child instanceof Composite) {
                    disableTabListsRecursive((Composite) child);
                }
            }
            
            keyboardHelper = new KeyboardNavigationHelper(shell);
            keyboardHelper.setTabOrder(inputAndButtons);
            keyboardHelper.installTraverseFilter();
            
            setInitialFocus();
        });
    }

    private void disableTabListsRecursive(Composite composite) {
        if (composite == null || composite.isDisposed()) {
            return;
        }
        
        composite.setTabList(new Control[0]);
        
        for (Control child : composite.getChildren()) {
            if (child instanceof Composite) {
                disableTabListsRecursive((Composite) child);
            }
        }
    }

    /**
     * Focus goes to the browser button when usable, else to the license server button; if neither
     * is usable, no initial focus is set.
     */
    private void setInitialFocus() {
        if (browserLoginBtn != null && !browserLoginBtn.isDisposed() && browserLoginBtn.isEnabled()) {
            keyboardHelper.setInitialFocus(browserLoginBtn);
        } else if (licenseServerLoginBtn != null && !licenseServerLoginBtn.isDisposed()
                && licenseServerLoginBtn.isEnabled()) {
            keyboardHelper.setInitialFocus(licenseServerLoginBtn);
        }
    }

    /**
     * Its width follows getInitialSize(), so 470 in simple mode; it starts hidden and is shown by
     * setMessage or setErrorMessage.
     */
    private void createMessageContent(Composite parent) {
        messageContentComposite = ComponentBuilder.gridContainer(parent, 2)
                .width(getInitialSize().x)
                .fillHorizontal()
                .center()
                .marginTop(applyZoom(4))
                .hide()
                .build();

        errorIcon = ComponentBuilder.label(messageContentComposite)
                .image("error_icon.png", SWT.TOP)
                .imageSize(applyZoom(ERROR_ICON_SIZE), applyZoom(ERROR_ICON_SIZE))
                .hide()
                .build();

        Composite statusComposite = ComponentBuilder.gridContainer(messageContentComposite)
                .fillHorizontal()
                .marginLeft(applyZoom(8))
                .build();

        statusLabel = ComponentBuilder.link(statusComposite, SWT.WRAP)
                .color(ColorUtil.getTextErrorColor())
                .fontSize(10)
                .fillHorizontal()
                .center()
                .hide()
                .build();

        troubleshootLink = createActionLink(statusComposite, "Troubleshoot", DocumentationMessageConstants.TROUBLESHOOT_ACTIVATION, "troubleshoot");
        downloadFreeEditionLink = createActionLink(statusComposite, "Download Free Edition", DocumentationMessageConstants.DOWNLOAD_FREE_EDITION, "download_free_edition");
    }

    /**
     * Clicking tracks the action together with the typed email and current error text, then opens
     * the documentation link; the email is null when no username field exists.
     */
    private Link createActionLink(Composite parent, String label, String documentationConstant, String trackingAction) {
        AccessibilityUtil.LinkFocusRing focusRing = AccessibilityUtil.createLinkFocusRing(parent);
        Link link = ComponentBuilder.link(focusRing.ring)
                .linkButtonText(label)
                .fontSize(10)
                .onSelection(event -> {
                    // The tracking runs later on the UI thread and reads the status text at that
                    // time, not at click time.
                    UISynchronizeService.asyncExec(() -> {
                        String email = usernameInput != null ? StringUtils.trim(usernameInput.getText()) : null;
                        String errorMessage = statusLabel.getText();
                        Trackings.trackLoginDialogAction(trackingAction, Optional.empty());
                        Trackings.trackTroubleshootFailedActivation(email, errorMessage);
                    });
                    ComponentUtil.triggerLink(documentationConstant);
                })
                .fillHorizontal()
                .hide()
                .build();
        focusRing.attachLink(link);
        AccessibilityUtil.configureAccessibleLink(link, label);
        AccessibilityUtil.suppressTabTraversal(link);
        return link;
    }

    /**
     * Shows a neutral status with no error icon or action links, repacks the shell to fit the text
     * and moves focus to the status label. It needs createContent to have run, since statusLabel
     * is dereferenced before any null check.
     */
    public void setMessage(String message) {
        if (statusLabel.isDisposed()) {
            return;
        }

        ComponentUtil.show(messageContentComposite);
        ComponentUtil.hide(errorIcon);
        ComponentUtil.hide(troubleshootLink);
        ComponentUtil.hide(downloadFreeEditionLink);
        ComponentUtil.show(statusLabel);

        ComponentUtil.showSuccess(statusLabel, ComponentUtil.autoWrapLinks(message), true);
        getShell().pack();
        statusLabel.setFocus();
    }
    
    /**
     * Chooses one action link from the text: "Please download the free package" shows Download
     * Free Edition, any other message shows Troubleshoot. Does nothing before createContent or
     * after disposal.
     */
    public void setErrorMessage(String message) {
        if (statusLabel != null && !statusLabel.isDisposed()) {
            ComponentUtil.show(messageContentComposite);
            ComponentUtil.show(errorIcon);
            ComponentUtil.show(statusLabel);

            if (DOWNLOAD_FREE_PACKAGE.matcher(message).matches()) {
                ComponentUtil.hide(troubleshootLink);
                ComponentUtil.show(downloadFreeEditionLink);
            } else {
                ComponentUtil.show(troubleshootLink);
                ComponentUtil.hide(downloadFreeEditionLink);
            }

            ComponentUtil.showError(statusLabel, ComponentUtil.autoWrapLinks(message), true);
            getShell().pack();
            statusLabel.setFocus();
        }
    }

    /**
     * Hides the area, the label and the error icon and empties the text; the links are not hidden
     * here but disappear with their hidden container. Repacking shrinks the shell back.
     */
    public void clearMessage() {
        if (statusLabel.isDisposed()) {
            return;
        }

        ComponentUtil.hide(messageContentComposite);
        ComponentUtil.hide(statusLabel);
        ComponentUtil.hide(errorIcon);
        ComponentUtil.setText(statusLabel, "");
        getShell().pack();
    }


    public void blockUI() {
        blockUI(true);
    }

    /**
     * Returns early once either alternate button is disposed; since && binds tighter than ||, a
     * null button on the Free edition does not trigger that return. Before the deferred tab setup
     * runs the set is empty and nothing is blocked.
     */
    public void blockUI(boolean blocked) {
        if (Objects.nonNull(licenseServerLoginBtn) && licenseServerLoginBtn.isDisposed() ||
            Objects.nonNull(offlineLicenseLoginInBtn) && offlineLicenseLoginInBtn.isDisposed()) {
            return;
        }
        AccessibilityUtil.setControlsBlocked(inputAndButtons, blocked);
    }

    protected boolean isOnline() {
        return discoveryController.isOnline();
    }

    @Override
    protected boolean canHandleShellCloseEvent() {
        return true;
    }

    /**
     * Simple mode closes without asking; otherwise a confirmation is shown, where result 0 keeps
     * the dialog open and any other result proceeds to close.
     */
    @Override
    protected void handleShellCloseEvent() {
        if (options.isSimpleMode()) {
            super.handleShellCloseEvent();
            return;
        }
        // the main login dialog, show close confirmation
        ActivationCloseConfirmationDialog confirmDialog = new ActivationCloseConfirmationDialog(getShell());
        int result = confirmDialog.open();
        if (result == 0) {
            return;
        }
        super.handleShellCloseEvent();
    }

    /**
     * On non-Linux systems the parent shell is the overlay from initBackdrop, so closing it
     * removes the backdrop; the real parent is reactivated unless a signup response came in,
     * leaving the user in the browser then.
     */
    @Override
    public boolean close() {
        if (!SystemUtils.IS_OS_LINUX) {
            getParentShell().close();
            // If no signup response received, we might be aborting create account flow
            // Refocus the parent shell
            if (!gotSignupResponse) {
                logger.info("No signup response received, refocusing parent shell");
                realParentShell.forceActive();
            } else {
                logger.info("Signup response received. Keep user on browser for post-signup steps.");
            }
        }
        // Paired with the subscribe call in createContent so a closed dialog no longer receives
        // SSO responses.
        eventBroker.unsubscribe(onSsoAuthResponseGrabbed);
        return super.close();
    }

    /**
     * Checked maps to API_KEY and unchecked to DO_NOT_REMEMBER; no-op on the Free edition, where
     * the checkbox is null.
     */
    private void saveRememberMeOptionFromCheckboxState() {
        if (rememberMeCheckbox == null) {
            return;
        }
        if (rememberMeCheckbox.isDisposed()) {
            return;
        }
        RememberMeOption rememberOption = rememberMeCheckbox.getSelection()
                ? RememberMeOption.API_KEY
                : RememberMeOption.DO_NOT_REMEMBER;
        sessionService.setRememberMeOption(rememberOption);
    }

    protected abstract void handleOfflineActivation();

    @Override
    protected abstract void handleSignInWithSSO();
    protected abstract void handleSignInWithLicenseServer();
    protected abstract void handleSSOAuthenticationResponseGrabbed(AuthenticationResponse response);

    /**
     * Runs on a new thread so the UI stays responsive; each UI step goes through syncExec, in
     * order: block, show the checking message, test online state, discover, clear. The finally
     * block unblocks even on the offline early return or when discover throws.
     */
    private void discoverEndpoints() {
        new Thread(() -> {
            try {
                UISynchronizeService.syncExec(() -> blockUI(true));
                UISynchronizeService.syncExec(() -> setMessage(MessageConstants.MSG_CHECKING_SERVER_STATUS));
                // discovery connection
                if (!isOnline()) {
                    UISynchronizeService.syncExec(this::showUnableToConnectMessage);
                    return;
                }
                discoveryController.discover();
                UISynchronizeService.syncExec(this::clearMessage);
            } finally {
                UISynchronizeService.syncExec(() -> blockUI(false));
            }
        }).start();
    }

    /**
     * Formats the discovery server URL into the unable-to-connect message template with
     * MessageFormat.
     */
    protected String getUnableToConnectMessage() {
        return MessageFormat.format(MessageConstants.MSG_UNABLE_TO_CONNECT_FORMAT, discoveryController.getDiscoveryServerUrl());
    }

    protected void showUnableToConnectMessage() {
        setErrorMessage(getUnableToConnectMessage());
    }
}
