package com.evvania.katalon.session.core.model;

import org.apache.commons.lang3.StringUtils;

/**
 * What the sign-in page sent back to the redirect URI.
 */
public class AuthenticationResponse {

    private static final String REGISTER_CONTEXT = "REGISTER";

    private String code;

    private String idpType;

    private String subdomain;

    private String actionContext;

    public AuthenticationResponse(String code, String idpType, String subdomain, String actionContext) {
        this.code = code;
        this.idpType = idpType;
        this.subdomain = subdomain;
        this.actionContext = actionContext;
    }

    public String getCode() {
        return code;
    }

    public String getIdpType() {
        return idpType;
    }

    public String getSubdomain() {
        return subdomain;
    }

    public String getActionContext() {
        return actionContext;
    }

    /**
     * True when the user has just signed up, i.e. the action context (e.g. "REGISTER,LOGIN") holds
     * REGISTER.
     */
    public boolean isPostSignupResponse() {
        return StringUtils.contains(actionContext, REGISTER_CONTEXT);
    }
}
