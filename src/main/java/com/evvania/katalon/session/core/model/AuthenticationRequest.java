package com.evvania.katalon.session.core.model;

/**
 * State of one browser sign-in: the page to open, the URI the sign-in page redirects to, and the
 * identity provider's answer (code, idp type, subdomain, action context) once it came back.
 */
public class AuthenticationRequest {

    private String authenticationUrl;

    private String redirectUri;

    private String state;

    private String idpType;

    private String subdomain;

    private String code;

    private String actionContext;

    public AuthenticationRequest(String authenticationUrl, String redirectUri, String state) {
        this.authenticationUrl = authenticationUrl;
        this.redirectUri = redirectUri;
        this.state = state;
    }

    public String getAuthenticationUrl() {
        return authenticationUrl;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public String getState() {
        return state;
    }

    public String getIdpType() {
        return idpType;
    }

    public void setIdpType(String idpType) {
        this.idpType = idpType;
    }

    public String getSubdomain() {
        return subdomain;
    }

    public void setSubdomain(String subdomain) {
        this.subdomain = subdomain;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getActionContext() {
        return actionContext;
    }

    public void setActionContext(String actionContext) {
        this.actionContext = actionContext;
    }
}
