/*
 * Forwards authentication requests to registered listeners through one shared event emitter held
 * by a lazily created singleton. Listeners must be registered before a request, and each request
 * emits an AUTHEN_REQUESTED event carrying null or online options.
 */
package com.evvania.katalon.composer.helpers;

import com.evvania.katalon.activation.dialog.AuthenRequestOptions;
import com.evvania.katalon.core.event.EventEmitter;

import org.eclipse.swt.widgets.Shell;

public class AuthenticationController {

    public static interface AuthenRequestedListener extends EventEmitter.CustomEventListener<AuthenRequestOptions> {
        @Override
        public void call(AuthenRequestOptions options);
    }

    private EventEmitter emitter = new EventEmitter();

    private static AuthenticationController instance;

    private static enum AuthenEventType {
        AUTHEN_REQUESTED
    };

    /**
     * Builds the instance on the first call and returns that same one afterwards, so all listeners
     * and requesters share one emitter.
     */
    public static AuthenticationController getInstance() {
        if (instance == null) {
            instance = new AuthenticationController();
        }

        return instance;
    }

    public void onAuthenticationRequested(AuthenRequestedListener listener) {
        emitter.on(AuthenEventType.AUTHEN_REQUESTED, listener);
    }

    public boolean requestAuthentication() {
        return requestAuthentication(null);
    }

    public boolean requestAuthenticationOnline() {
        return requestAuthenOnline(null);
    }

    public boolean requestAuthenOnline(Shell parentShell) {
        // Options keep license and organization and use simple mode.
        final AuthenRequestOptions options = new AuthenRequestOptions().simpleMode().keepLicense().keepOrganization()
                .setParentShell(parentShell);
        return requestAuthentication(options);
    }

    private boolean requestAuthentication(AuthenRequestOptions options) {
        emitter.emit(AuthenEventType.AUTHEN_REQUESTED, options);
        // Returns true whenever emit returns, whether or not any listener was registered.
        return true;
    }
}
