/*
 * Edits the authentication proxy settings in a modal dialog. setInput loads the stored
 * ProxyInformation into the widgets, and okPressed builds a new ProxyInformation from them and
 * saves it through ApplicationProxyUtil. The three radio buttons drive handleProxyOptionChange,
 * which enables the server and credential fields only for manual configuration; the authentication
 * check box further gates the username and password fields. createContent must run before
 * setInput, because loading writes into the widget fields that createContent assigns. A failed
 * save keeps the dialog open and shows an error.
 */
package com.evvania.katalon.activation.dialog;

import com.katalon.platform.api.network.ApplicationProxyPreference.ProxyOption;
import com.evvania.katalon.application.utils.ApplicationProxyUtil;
import com.evvania.katalon.composer.components.controls.SimpleComboBox;
import com.evvania.katalon.composer.components.controls.SimpleTextField;
import com.evvania.katalon.composer.components.log.LoggerSingleton;
import com.evvania.katalon.composer.components.util.ComponentBuilder;
import com.evvania.katalon.composer.components.util.ComponentUtil;
import com.evvania.katalon.constants.DocumentationMessageConstants;
import com.evvania.katalon.constants.StringConstants;
import com.evvania.katalon.core.network.ProxyInformation;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class ProxySettiingsDialog extends BaseModernDialog {
    
    /**
     * Upper bound enforced while typing in the port field; together with the lower bound of 0, any
     * edit that would produce a number outside 0..65535 is refused.
     */
    private static final int MAX_PORT_VALUE = 65535;

    /**
     * Holds the radio buttons. loadProxySettings selects a radio through it, and okPressed casts
     * its data to ProxyOption to learn which option is chosen.
     */
    private Composite optionsGroup;

    private SimpleComboBox serverTypeInput;

    private SimpleTextField addressInput;

    private SimpleTextField portInput;

    private Button authCheckBox;

    private SimpleTextField usernameInput;

    private SimpleTextField passwordInput;

    public ProxySettiingsDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    protected Point getInitialSize() {
        return new Point(500, -1);
    }

    @Override
    public String getDialogTitle() {
        return "Authentication Proxy Configurations";
    }

    @Override
    protected void createContent(Composite container) {
        // Submitting the form goes through the same okPressed path as the OK button, so both
        // routes validate and save identically.
        Composite formContainer = ComponentBuilder.gridContainer(container).gridSpacing(applyZoom(10)).fillHorizontal()
                .onSubmit(event -> okPressed())
                .build();

        // proxy options
        optionsGroup = ComponentBuilder.gridContainer(formContainer).gridSpacing(applyZoom(5)).fillHorizontal()
                .onOptionChange((control, option) -> handleProxyOptionChange((ProxyOption) option))
                .build();
        // Each radio carries its ProxyOption as data, and the option-change callback above casts
        // that data before passing it to handleProxyOptionChange.
        ComponentBuilder.radio(optionsGroup).data(ProxyOption.NO_PROXY).text("No proxy").fillHorizontal().build();
        ComponentBuilder.radio(optionsGroup).data(ProxyOption.USE_SYSTEM).text("Use system proxy configuration")
                .fillHorizontal()
                .build();
        ComponentBuilder.radio(optionsGroup).data(ProxyOption.MANUAL_CONFIG).text("Manual proxy configuration")
                .fillHorizontal()
                .build();
        
        // server info
        Composite serverInfoContainer = ComponentBuilder.gridContainer(formContainer)
                .groupIndent()
                .fillHorizontal().build();
        serverTypeInput = ComponentBuilder.simpleComboBox(serverInfoContainer, 8390664)
                .placeholder("Proxy server type")
                .options("HTTP", "HTTPS", "SOCKS")
                .select()
                .fillHorizontal()
                .build();
        Composite hostContainer = ComponentBuilder.gridContainer(serverInfoContainer, 4, true)
                .fillHorizontal().build();
        addressInput= ComponentBuilder.simpleTextField(hostContainer).placeholder("Address")
                .colSpan(3).fillHorizontal().build();
        portInput = ComponentBuilder.simpleTextField(hostContainer)
                .placeholder("Port")
                .fillHorizontal()
                .build();
        // Judges the text as it would look after the edit, not the keystroke alone, so pasting or
        // replacing a selection is checked the same way as typing.
        portInput.addVerifyListener(new VerifyListener() {
            @Override
            public void verifyText(VerifyEvent e) {
                String text = portInput.getText();
                // Splices the inserted text into the current text over the replaced range. For
                // example, with current text "6553", typing "6" at the end (start = end = 4) gives
                // "65536", which is above the limit and rejected.
                String newText = text.substring(0, e.start) + e.text + text.substring(e.end);
                // An empty field is allowed so the user can delete every digit; okPressed later
                // stores "0" for it.
                if (StringUtils.isEmpty(newText)) {
                    e.doit = true;
                    return;
                }
                try {
                    // Anything parseInt refuses, such as letters or a value beyond int range,
                    // reaches the catch and blocks the edit. A leading minus parses but then fails
                    // the range check.
                    int val = Integer.parseInt(newText);
                    e.doit = (val >= 0 && val <= MAX_PORT_VALUE);
                } catch (NumberFormatException ex) {
                    e.doit = false;
                }
            }
        });
        
        // proxy authentication info
        Composite authContainer = ComponentBuilder.gridContainer(formContainer).groupIndent()
                .marginBottom(applyZoom(10))
                .fillHorizontal()
                .build();

        authCheckBox = ComponentBuilder.checkBox(authContainer)
                .text("Proxy server requires authentication")
                .onSelection(event -> {
                    // The check box is disabled outside manual configuration, so the user can only
                    // toggle it, and reach this handler, while the credential fields should follow
                    // its state.
                    boolean checked = authCheckBox.getSelection();
                    usernameInput.setEnabled(checked);
                    passwordInput.setEnabled(checked);
                })
                .build();

        Composite credentialContainer = ComponentBuilder.gridContainer(authContainer).groupIndent()
                .fillHorizontal().build();
        usernameInput = ComponentBuilder.simpleTextField(credentialContainer)
                .placeholder("Username")
                .fillHorizontal()
                .build();
        passwordInput = ComponentBuilder.simpleTextField(credentialContainer, 16384)
                .placeholder("Password")
                .fillHorizontal()
                .build();
    }

    /**
     * Recomputes the enabled state of every dependent field from the option and the check box, so
     * it serves both radio changes and the end of loading. The credential fields are enabled only
     * when the option is manual and authentication is ticked.
     */
    private void handleProxyOptionChange(ProxyOption proxyOption) {
        boolean isManual = (proxyOption == ProxyOption.MANUAL_CONFIG);

        serverTypeInput.setEnabled(isManual);
        addressInput.setEnabled(isManual);
        portInput.setEnabled(isManual);

        authCheckBox.setEnabled(isManual);
        // The check box keeps its ticked state while disabled, so switching back to manual
        // restores the credential fields as they were.
        boolean useAuth = authCheckBox.getSelection();
        usernameInput.setEnabled(isManual && useAuth);
        passwordInput.setEnabled(isManual && useAuth);
    }

    @Override
    protected void setInput() {
        loadProxySettings();
    }
    
    private void loadProxySettings() {
        ProxyInformation proxyInfo = ApplicationProxyUtil.getAuthProxyInformation();
        // valueOf throws IllegalArgumentException when the stored option string does not exactly
        // match a ProxyOption constant.
        ProxyOption proxyOption = ProxyOption.valueOf(proxyInfo.getProxyOption());

        ComponentUtil.setRadioOption(optionsGroup, proxyOption);
        ComponentUtil.select(serverTypeInput, proxyInfo.getProxyServerType());
        addressInput.setText(proxyInfo.getProxyServerAddress());
        portInput.setText(String.valueOf(proxyInfo.getProxyServerPort()));
        
        // Authentication is ticked only when the username is non-empty and the password is
        // non-blank. The box is never cleared here, so otherwise it keeps its current state.
        if (StringUtils.isNotEmpty(proxyInfo.getUsername()) && StringUtils.isNotBlank(proxyInfo.getPassword())) {
            authCheckBox.setSelection(true);
        }
        
        // The credentials are filled in even when the box stays unticked; the call below only
        // disables those fields.
        usernameInput.setText(proxyInfo.getUsername());
        passwordInput.setText(proxyInfo.getPassword());
        
        // Runs last, after the radio and the check box have been set, so the enabled states match
        // the loaded values.
        handleProxyOptionChange(proxyOption);
    }

    // BUTTONS Section
    @Override
    protected boolean useButtonBar() {
        return true;
    }

    @Override
    protected void createButtons(Composite parent) {
        // Two columns: a documentation link on the left, and the Cancel and OK buttons aligned
        // right.
        Composite container = ComponentBuilder.gridContainer(parent, 2)
                .marginBottom(ComponentUtil.applyZoom(5))
                .fillHorizontal()
                .build();
    
        Composite leftPart = ComponentBuilder.gridContainer(container).fillHorizontal().build();
        ComponentBuilder.label(leftPart, 4)
                .linkButton()
                .text("Learn more")
                .fontSize(10)
                .onClick(event -> ComponentUtil.triggerLink(DocumentationMessageConstants.AUTHENTICATION_PROXY))
                .build();
        
        Composite rightPart = ComponentBuilder.gridContainer(container, 2, true).gridSpacing(applyZoom(10))
                .fillHorizontal().right().build();
        ComponentBuilder.canvas(rightPart)
                .text("Cancel")
                .secondaryButton()
                .autoSizeLG(100)
                .fontSize(12)
                .fillHorizontal().onClick(e -> cancelPressed()).build();
        ComponentBuilder.canvas(rightPart)
                .text("OK")
                .primaryButton3()
                .autoSizeLG(100)
                .fontSize(12)
                .fillHorizontal()
                .onClick(e -> okPressed())
                .build();
    }

    @Override
    protected void okPressed() {
        // A new object is filled from the widgets, so only what the fields show is saved. The
        // exception list is always saved empty.
        ProxyInformation proxyInfo = new ProxyInformation();
        proxyInfo.setProxyOption(((ProxyOption) optionsGroup.getData()).toString());
        proxyInfo.setProxyServerType(StringUtils.trim(serverTypeInput.getText()));
        proxyInfo.setProxyServerAddress(StringUtils.trim(addressInput.getText()));
        String portValue = StringUtils.trim(portInput.getText());
        // An emptied port field is saved as "0"; otherwise the trimmed digits accepted by the
        // verify listener are stored.
        proxyInfo.setProxyServerPort(StringUtils.isEmpty(portValue) ? String.valueOf(0) : portValue);
        boolean useAuth = authCheckBox.getSelection();
        // Without authentication, the username and password are saved as empty strings, discarding
        // whatever the disabled fields still contain.
        proxyInfo.setUsername(useAuth ? StringUtils.trim(usernameInput.getText()) : "");
        proxyInfo.setPassword(useAuth ? StringUtils.trim(passwordInput.getText()) : "");
        proxyInfo.setExceptionList("");
        try {
            ApplicationProxyUtil.saveAuthProxyInformation(proxyInfo);
            // super.okPressed is reached only after a successful save, so on IOException the
            // dialog stays open with the user's input intact.
            super.okPressed();
        } catch (IOException ex) {
            LoggerSingleton.logError(ex);
            MessageDialog.openError(getShell(), StringConstants.ERROR_TITLE,
                    StringConstants.PREF_MSG_UNABLE_TO_SAVE_PROXY_CONFIG);
        }
    }
}
