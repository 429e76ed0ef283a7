/*
 * Offline activation dialog: shows the machine ID with a copy button, lets the user pick a license
 * file, and activates it through the injected session controller. createContent lays out a header,
 * a body and a button bar, then fixes the keyboard tab order over the interactive controls. The
 * Activate button stays disabled until the file field holds non-blank text. activate runs the
 * license checks on a new thread and posts its UI updates back through UISynchronizeService. On
 * success it sets the return code to OK before closing, and the caller reads that code from open.
 */
package com.evvania.katalon.activation.dialog;

import com.evvania.katalon.application.constants.ApplicationMessageConstants;
import com.evvania.katalon.application.utils.ApplicationInfo;
import com.evvania.katalon.application.utils.LoginMethod;
import com.evvania.katalon.composer.components.controls.FileInput;
import com.evvania.katalon.composer.components.log.LoggerSingleton;
import com.evvania.katalon.composer.components.services.UISynchronizeService;
import com.evvania.katalon.composer.components.util.AccessibilityUtil;
import com.evvania.katalon.composer.components.util.ColorUtil;
import com.evvania.katalon.composer.components.util.ComponentBuilder;
import com.evvania.katalon.composer.components.util.ComponentDataUtil;
import com.evvania.katalon.composer.components.util.ComponentUtil;
import com.evvania.katalon.constants.DocumentationMessageConstants;
import com.evvania.katalon.constants.GlobalStringConstants;
import com.evvania.katalon.constants.MessageConstants;
import com.evvania.katalon.machine.utils.MachineUtil;
import com.evvania.katalon.session.core.model.exception.SessionException;
import com.evvania.katalon.session.core.services.ISessionController;

import jakarta.inject.Inject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

public class OfflineActivationDialog extends BaseModernDialog {

    /**
     * Filled by ContextInjectionFactory.inject before open, as ModernActivationDialog does;
     * activate depends on it.
     */
    @Inject
    ISessionController sessionController;

    /**
     * Valid extensions for the license (*.lic) files.
     */
    public static final String[] filterExts = { "*.lic;*.LIC", "*.*" };

    /**
     * Valid names for the license ({@link #filterExts}) files.
     */
    public static final String[] filterNames = { "License Files (*.lic;*.LIC)", "All Files (*.*)" };

    /**
     * Canvas drawn as a button; it is enabled by the file input's change handler and disabled
     * while activate runs.
     */
    private Canvas activateButton;
    private FileInput licenseFileInput;
    private Label statusLabel;
    private Link learnMoreLink;
    private Canvas copyMachineIdButton;
    private Link licenseAgreementLink;
    private Link backToSignInLink;

    public OfflineActivationDialog(Shell parentShell) {
        super(parentShell);
        enableShiftTabNavigation();
    }

    @Override
    protected Point getInitialSize() {
        // Both coordinates equal SWT.DEFAULT (-1) rather than a fixed size; setProgressMessage
        // later packs the shell to its content.
        return new Point(-1, -1);
    }

    @Override
    protected void createContent(Composite container) {
        // Two columns: the bold title on the left and the right-aligned "Learn more" link on the
        // right.
        Composite header = ComponentBuilder.gridContainer(container, 2)
                .marginBottom(ComponentUtil.applyZoom(20))
                .fillHorizontal()
                .build();

        ComponentBuilder.label(header)
                .text("Offline activation")
                .fontSize(18)
                .bold()
                .fillHorizontal()
                .build();

        Composite linkWrapper = ComponentBuilder.gridContainer(header).fillHorizontal().right().build();
        // The link is built inside the focus ring's composite and attached afterwards so the ring
        // can show keyboard focus around it.
        AccessibilityUtil.LinkFocusRing learnMoreFocusRing = AccessibilityUtil.createLinkFocusRing(linkWrapper);
        learnMoreLink = ComponentBuilder.link(learnMoreFocusRing.ring)
                .linkButtonText("Learn more ")
                .fontSize(10)
                .fillHorizontal()
                .onSelection(e -> ComponentUtil.triggerLink(DocumentationMessageConstants.OFFLINE_ACTIVATION))
                .build();
        learnMoreFocusRing.attachLink(learnMoreLink);
        AccessibilityUtil.configureAccessibleLink(learnMoreLink, "Learn more about offline activation");

        Composite body = ComponentBuilder.gridContainer(container)
                .fillHorizontal()
                .build();

        // Read once, so the displayed ID and the copied ID are always the same string.
        String machineId = MachineUtil.getMachineId();
        // Three columns hold the bullet label, the bold ID and the copy button on one row.
        Composite machineIdContainer = ComponentBuilder.gridContainer(body, 3)
                .fillHorizontal()
                .build();
        ComponentBuilder.label(machineIdContainer)
                .text("\u2022 Machine ID: ")
                .build();
        ComponentBuilder.label(machineIdContainer)
                .text(machineId)
                .bold()
                .build();
        // The icon is chosen by the theme at build time; it does not change if the theme switches
        // while the dialog is open.
        copyMachineIdButton = ComponentBuilder.iconButton(machineIdContainer, getImage())
                .onClick(e -> ComponentDataUtil.copyToClipboard(machineId)).build();
        AccessibilityUtil.configureAccessibleButton(copyMachineIdButton, "Copy Machine ID");
        AccessibilityUtil.addFocusStateTracking(copyMachineIdButton);
        ComponentUtil.setBorderWidth(copyMachineIdButton, 1);
        ComponentUtil.setFocusBorderColor(copyMachineIdButton, ColorUtil.PRIMARY_COLOR);

        ComponentBuilder.label(body).text("\u2022 License file:").fillHorizontal().build();
        licenseFileInput = ComponentBuilder.fileInput(body)
                .marginLeft(applyZoom(10))
                .fillHorizontal()
                .onChange(e -> {
                    // Whitespace-only text keeps Activate disabled. The handler refers to
                    // activateButton, which is assigned later in this method, so it relies on
                    // change events firing only after the content is built.
                    boolean isValidInput = StringUtils.isNotBlank(licenseFileInput.getText());
                    ComponentUtil.setEnabledButton(activateButton, isValidInput);
                    // An empty message hides the status label, clearing any earlier error once the
                    // path changes.
                    setProgressMessage("", false);
                })
                .build();
        licenseFileInput.setDialogTitle(MessageConstants.DIALOG_SELECT_LICENSE)
                .setFilterPath(GlobalStringConstants.LICENSE_FOLDER)
                .setFilterExtensions(filterExts)
                .setFilterNames(filterNames);
        licenseFileInput.setAccessibleName("License file selection");
        AccessibilityUtil.addFocusStateTracking(licenseFileInput.getChooseFileButton());
        licenseFileInput.setBorderWidth(1);
        licenseFileInput.setFocusBorderColor(ColorUtil.PRIMARY_COLOR);

        // Hidden until setProgressMessage receives non-blank text.
        statusLabel = ComponentBuilder.label(body).fillHorizontal().hide().build();

        Composite buttonBar = ComponentBuilder.gridContainer(container)
                .fillHorizontal()
                .marginTop(ComponentUtil.applyZoom(10))
                .marginBottom(ComponentUtil.applyZoom(5))
                .gridSpacing(applyZoom(15))
                .build();

        Composite licenseSection = ComponentBuilder.gridContainer(buttonBar, 2)
                .fillHorizontal()
                .center()
                .gridSpacing(0)
                .build();
        ComponentBuilder.label(licenseSection)
                .text(MessageConstants.ActivationDialogV2_LBL_AGREE_TERM_V1)
                .fontSize(12)
                .color(ColorUtil.themeColor("#919299", "#FFFFFF"))
                .center()
                .build();

        Composite licenseAgreementWrapper = ComponentBuilder.gridContainer(licenseSection).fillHorizontal().center()
                .build();
        AccessibilityUtil.LinkFocusRing licenseAgreementFocusRing = AccessibilityUtil
                .createLinkFocusRing(licenseAgreementWrapper);
        licenseAgreementLink = ComponentBuilder.link(licenseAgreementFocusRing.ring)
                .linkButtonText(MessageConstants.ActivationDialogV2_LBL_AGREE_TERM_V2)
                .color(ColorUtil.themeColor("#919299", "#FFFFFF"))
                .fontSize(12)
                .onSelection(e -> ComponentUtil.triggerLink("https://vendor.example/terms#license-agreement"))
                .build();
        licenseAgreementFocusRing.attachLink(licenseAgreementLink);
        AccessibilityUtil.configureAccessibleLink(licenseAgreementLink, "Open license agreement");

        // Created disabled, because the file field starts empty.
        activateButton = ComponentBuilder.canvas(buttonBar)
                .text("Activate")
                .bold()
                .fontSize(14)
                .primaryButton3()
                .disable()
                .onClick(e -> activate())
                .autoHeight(45)
                .fillHorizontal()
                .build();
        AccessibilityUtil.configureAccessibleButton(activateButton, "Activate");
        AccessibilityUtil.addFocusStateTracking(activateButton);

        Composite backButtonWrapper = ComponentBuilder.gridContainer(buttonBar).center().build();
        AccessibilityUtil.LinkFocusRing backToSignInFocusRing = AccessibilityUtil.createLinkFocusRing(backButtonWrapper);
        backToSignInLink = ComponentBuilder.link(backToSignInFocusRing.ring)
                .linkButtonText("Back to Sign in ")
                .fontSize(10)
                .fillHorizontal()
                .onSelection(e -> handleShellCloseEvent())
                .build();
        backToSignInFocusRing.attachLink(backToSignInLink);
        AccessibilityUtil.configureAccessibleLink(backToSignInLink, "Back to Sign in");

        setupTabOrder();
    }

    /**
     * The list order is the Tab order; focus starts on the file input, because picking a file is
     * the required step.
     */
    private void setupTabOrder() {
        List<Control> tabbableControls = new ArrayList<>();
        tabbableControls.add(learnMoreLink);
        tabbableControls.add(copyMachineIdButton);
        tabbableControls.add(licenseFileInput);
        tabbableControls.add(licenseAgreementLink);
        tabbableControls.add(activateButton);
        tabbableControls.add(backToSignInLink);

        KeyboardNavigationHelper keyboardHelper = new KeyboardNavigationHelper(getShell());
        keyboardHelper.setTabOrder(tabbableControls);
        keyboardHelper.installTraverseFilter();
        
        keyboardHelper.setInitialFocus(licenseFileInput);
    }

    private void setProgressMessage(String message, boolean isError) {
        // The label is visible only for non-blank text; error and success differ only in styling.
        // Packing resizes the shell so longer messages fit.
        ComponentUtil.setVisible(statusLabel, StringUtils.isNotBlank(message));
        if (isError) {
            ComponentUtil.showError(statusLabel, message);
        } else {
            ComponentUtil.showSuccess(statusLabel, message);
        }
        statusLabel.getShell().pack();
    }

    private String getImage() {
        return ColorUtil.isDarkTheme() ? "copy_white_32.png" : "copy_32.png";
    }

    @Override
    protected boolean canHandleShellCloseEvent() {
        return true;
    }

    @Override
    protected void handleShellCloseEvent() {
        this.close();
    }

    private void activate() {
        // Disabled first so repeated clicks cannot start a second activation thread. The path is
        // read here on the UI thread, because SWT widgets may not be touched from the worker.
        activateButton.setEnabled(false);

        setProgressMessage(MessageConstants.ActivationDialogV2_MSG_ACTIVATING, false);

        String licenseFilePath = licenseFileInput.getText();
        File licenseFile = new File(licenseFilePath);

        new Thread(() -> {
            try {
                // A valid testing license only shows a confirmation and returns without
                // activating; the return code stays unset, so the finally block re-enables the
                // button.
                boolean isValidTestingLicense = sessionController.checkTestingOfflineLicense(licenseFile);
                if (isValidTestingLicense) {
                    UISynchronizeService.syncExec(() -> setProgressMessage(
                            ApplicationMessageConstants.TESTING_LICENSE_MACHINE_ID_CORRECT, false));
                    return;
                }
                sessionController.activateOffline(licenseFile);
                if (sessionController.isActivated()) {
                    ApplicationInfo.setLoginMethod(LoginMethod.OFFLINE_LICENSE);
                    // The return code is set before the asynchronous close, so open returns OK to
                    // the caller once the dialog is closed.
                    setReturnCode(OK);
                    UISynchronizeService.asyncExec(this::close);
                } else {
                    UISynchronizeService.syncExec(
                            () -> setProgressMessage(ApplicationMessageConstants.LICENSE_INVALID, true));
                }
            } catch (SessionException e) {
                // Session failures show the fixed invalid-license message. Any other exception is
                // logged and its own message is shown.
                UISynchronizeService.syncExec(
                        () -> setProgressMessage(ApplicationMessageConstants.LICENSE_INVALID, true));
            } catch (Exception ex) {
                LoggerSingleton.logError(ex);
                UISynchronizeService.syncExec(() -> setProgressMessage(ex.getMessage(), true));
            } finally {
                // The button is re-enabled on every path except a successful activation, so the
                // user can retry with another file.
                if (getReturnCode() != OK) {
                    UISynchronizeService.syncExec(() -> activateButton.setEnabled(true));
                }
            }
        }).start();
    }

}
