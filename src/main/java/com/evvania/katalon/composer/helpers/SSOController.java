package com.evvania.katalon.composer.helpers;

import com.evvania.katalon.discovery.core.services.IDiscoveryController;
import com.evvania.katalon.session.core.model.AuthenticationRequest;
import com.evvania.katalon.session.core.model.AuthenticationResponse;
import com.evvania.katalon.session.core.model.exception.AuthenticationException;
import com.evvania.katalon.webserver.WebViewController;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.framework.FrameworkUtil;

/**
 * Single sign-on in the system's browser: the sign-in page redirects to the local web server's
 * {@link WebViewController#SSO_CALLBACK_PAGE} (SSOAuthHandler), which hands the answer on to the activation dialog through
 * the event "AUTHENTICATION_RESPONSE_GRABBED".
 */
public class SSOController {

    public static final String AUTHENTICATION_RESPONSE_GRABBED = "AUTHENTICATION_RESPONSE_GRABBED";

    private static SSOController instance;

    private final IEclipseContext context = EclipseContextFactory
            .getServiceContext(FrameworkUtil.getBundle(SSOController.class).getBundleContext()).createChild();

    public static synchronized SSOController getInstance() {
        if (instance == null) {
            instance = new SSOController();
        }
        return instance;
    }

    /**
     * A sign-in request on the sign-in server whose page redirects to the local web server.
     */
    public AuthenticationRequest buildAuthenticationRequest() throws AuthenticationException {
        String signInServer = context.get(IDiscoveryController.class).getDiscoveryServerUrl();
        if (StringUtils.isBlank(signInServer)) {
            throw new AuthenticationException("AuthenticationException: No sign-in server is set");
        }
        String state = UUID.randomUUID().toString();
        String redirectUri = WebViewController.getInstance().getPage(WebViewController.SSO_CALLBACK_PAGE);
        String authenticationUrl = signInServer + "/sign-in?redirect_uri="
                + URLEncoder.encode(redirectUri, StandardCharsets.UTF_8) + "&state=" + state;
        return new AuthenticationRequest(authenticationUrl, redirectUri, state);
    }

    /**
     * Hands the sign-in page's answer to the activation dialog, which exchanges its code for a token.
     */
    public void notifyCodeGrabbed(AuthenticationResponse response) {
        context.get(IEventBroker.class).post(AUTHENTICATION_RESPONSE_GRABBED, response);
    }
}
