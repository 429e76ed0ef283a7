/*
 * Handles the browser redirect that ends a single sign-on flow on the local web server.
 * customHandle first brings the main window to the front on the UI thread, then passes only login
 * contexts to handleLogin. handleLogin answers the browser with a confirmation page, then records
 * the identity provider type and sub-domain and hands the authorization code to SSOController. The
 * response is sent before any application state changes.
 */
package com.evvania.katalon.webserver.handlers;

import com.evvania.katalon.application.utils.ApplicationInfo;
import com.evvania.katalon.composer.components.services.UISynchronizeService;
import com.evvania.katalon.composer.components.util.DialogUtil;
import com.evvania.katalon.composer.components.util.ShellManager;
import com.evvania.katalon.composer.helpers.SSOController;
import com.evvania.katalon.session.core.model.AuthenticationResponse;
import com.evvania.katalon.webserver.CustomHttpHandler;
import com.evvania.katalon.webserver.CustomRequest;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class SSOAuthHandler extends CustomHttpHandler {

    @Override
    public void customHandle(CustomRequest req) throws IOException {
        // syncExec blocks this server thread until the main shell has been activated on the UI
        // thread.
        UISynchronizeService.syncExec(() -> DialogUtil.activateShell(ShellManager.getMainShell()));
        String context = req.query("context");

        // Only the exact context values "LOGIN" and "REGISTER,LOGIN" lead to handleLogin; a
        // missing or different context gets no response from this method.
        if (StringUtils.equalsAny(context, "LOGIN", "REGISTER,LOGIN")) {
            handleLogin(req);
        }
    }

    private void handleLogin(CustomRequest req) throws IOException {
        String code = req.query("code");
        String idpType = req.query("idp_type");
        String subDomain = req.query("sub_domain");
        
        String message = "Authenticate successfully.\r\nYou can close this page and return to Katalon Studio IDE.";
        // The fixed "LOGIN" here only fills the context kept in the rewritten browser address. The
        // message's line break is displayed because the message style uses pre-wrap.
        String html = generateCallbackPage(message, "LOGIN");
        
        // The success page is sent whether or not a code is present, so the browser shows the same
        // message even when the callback carries no code.
        req.send(200, html);
        req.end();

        // Cleared first, so a callback with no code leaves both unset.
        ApplicationInfo.clearAuthenticationType();
        ApplicationInfo.clearAuthenticationSubDomain();

        // only proceed when a code was received: the activation dialog exchanges it (once) for a token
        if (StringUtils.isNotBlank(code)) {
            ApplicationInfo.setAuthenticationType(idpType);
            ApplicationInfo.setAuthenticationSubDomain(subDomain);
            // The raw context query value, not the fixed "LOGIN" used for the page, is passed on
            // with the code.
            SSOController.getInstance()
                    .notifyCodeGrabbed(new AuthenticationResponse(code, idpType, subDomain, req.query("context")));
        }
    }

    private String generateCallbackPage(String message, String context) {
        String image = "/sso/authenticated.png";
        // Placeholders are filled by plain string replacement. The JavaScript templates
        // ${url.origin} and ${url.pathname} match none of the three placeholders and reach the
        // browser unchanged. The script tries to close the tab, then rewrites the address bar to
        // the same path with only the context parameter, dropping the code and other query values.
        String html = """
                <body>
                    <style>
                    .auth-container {
                        position: fixed;
                        width: 100%;
                        height: 100%;
                        left: 0;
                        top: 0;
                        display: flex;
                        justify-content: center;
                        align-items: center;
                        flex-direction: column;
                        margin-top: -5%;
                    }
                    .auth-image {
                        width: 10rem;
                    }
                    .auth-message {
                        font-family: sans-serif;
                        font-size: 1.7rem;
                        white-space: pre-wrap;
                        text-align: center;
                        margin-top: 3rem;
                    }
                    </style>
                    <div class="auth-container">
                        <img src="{image}" class="auth-image">
                        <div class="auth-message">{message}</div>
                    </div>
                    <script>
                        window.close();
                        var url = new URL(location.href);
                        var simpleUrl = `${url.origin}${url.pathname}?context={context}`;
                        history.replaceState(null, "", simpleUrl);
                    </script>
                </body>
                """.replace("{message}", message)
                .replace("{image}", image)
                .replace("{context}", context);

        return html;
    }
}
