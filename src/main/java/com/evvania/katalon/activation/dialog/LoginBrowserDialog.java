/*
 * Hosts an embedded Chromium browser for browser-based login. A location listener checks each
 * navigation, and when the URL starts with the request's redirect URI followed by "?", it cancels
 * the navigation and parses the query into an AuthenticationResponse. It then sets the return code
 * to OK and closes. The Cancel label closes the dialog without setting a response, so callers test
 * getAuthenticationReponse for null.
 */
package com.evvania.katalon.activation.dialog;

import com.equo.chromium.swt.Browser;
import com.evvania.katalon.composer.components.util.ColorUtil;
import com.evvania.katalon.composer.components.util.ComponentBuilder;
import com.evvania.katalon.composer.components.util.ComponentUtil;
import com.evvania.katalon.session.core.model.AuthenticationRequest;
import com.evvania.katalon.session.core.model.AuthenticationResponse;

import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class LoginBrowserDialog extends BaseModernDialog {

    Browser browser;

    AuthenticationRequest authenticationRequest;

    AuthenticationResponse authenticationResponse;

    public LoginBrowserDialog(Shell parentShell) {
        super(parentShell);
    }

    /**
     * Uses the browser built in createContent, so call it only after the dialog contents exist;
     * loading the URL starts the login page.
     */
    public void setAuthenticationRequest(AuthenticationRequest authenticationRequest) {
        this.authenticationRequest = authenticationRequest;
        browser.setUrl(authenticationRequest.getAuthenticationUrl());
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        // Minimum size is 500 by 780, scaled by zoom.
        newShell.setMinimumSize(applyZoom(500), applyZoom(780));
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected Point getContainerMargin() {
        return new Point(0, 0);
    }

    @Override
    protected boolean useButtonBar() {
        return true;
    }

    @Override
    protected void createContent(Composite container) {
        browser = ComponentBuilder.browser(container, 327688).fill().build();
        browser.addLocationListener(new LocationListener() {

            @Override
            public void changed(LocationEvent event) {}

            @Override
            public void changing(LocationEvent event) {
                String location = event.location;
                if (!location.startsWith(authenticationRequest.getRedirectUri() + "?")) {
                    return;
                }

                // Cancelling the navigation keeps the browser from loading the redirect target.
                event.doit = false;
                handleCallbackUrl(location);
            }
        });
    }

    /**
     * Replaces the default buttons with a single Cancel label on a gray bar.
     */
    @Override
    protected void createButtons(final Composite parent) {
        Point margin = new Point(ComponentUtil.applyZoom(30), ComponentUtil.applyZoom(10));
        ComponentUtil.setMargin(parent, margin.x, margin.y);
        ComponentUtil.gridFillVertical(parent, false);
        Composite container = ComponentBuilder.gridContainer(parent)
                .marginBottom(applyZoom(4))
                .fill()
                .center()
                .color(ColorUtil.GRAY_BADGE_COLOR)
                .build();

        ComponentBuilder.label(container, SWT.NONE)
                .linkButtonWithCustomDisabledColor(ColorUtil.themeColor(ColorUtil.getTextBlackColor(),
                        ColorUtil.getTextWhiteColor()))
                .text("Cancel ")
                .fontSize(10)
                .cursorPointer()
                .onClick(event -> close())
                .build();
    }

    @Override
    protected boolean isScrollingSupported() {
        return false;
    }

    private void handleCallbackUrl(String location) {
        HashMap<String, String> pairs = new HashMap<>();
        String redirectUrl = authenticationRequest.getRedirectUri();
        // Drops the redirect URI and "?", splits the query on "&", then on "=". Pairs without
        // exactly one "=" are skipped, values are not URL-decoded, and a repeated key keeps its
        // last value; "code=ab&x" gives {code=ab}.
        Arrays.stream(location.substring(redirectUrl.length() + 1).split("&")).forEach(pair -> {
            String[] keyValue = pair.split("=");
            if (keyValue.length == 2) {
                pairs.put(keyValue[0], keyValue[1]);
            }
        });

        // A trailing "#" is removed from the code, so "ab#" becomes "ab", and a missing code stays
        // null.
        String code = StringUtils.removeEnd(pairs.get("code"), "#");
        String idpType = pairs.get("idp_type");
        String subDomain = pairs.get("sub_domain");
        String actionContext = pairs.get("context");

        // A response is created only for a non-blank code, yet the dialog still closes with OK.
        if (StringUtils.isNotBlank(code)) {
            authenticationResponse = new AuthenticationResponse(code, idpType, subDomain, actionContext);
        }
        setReturnCode(OK);
        close();
    }

    public AuthenticationResponse getAuthenticationReponse() {
        return authenticationResponse;
    }

}
