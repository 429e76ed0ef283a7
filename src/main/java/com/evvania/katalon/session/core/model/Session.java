package com.evvania.katalon.session.core.model;

/**
 * The program's session with the sign-in and licence servers. A session that is not activated has
 * no licence and no user.
 */
public class Session {

    private License license;

    private User user;

    private Account account;

    private UserInfo userInfo;

    private AuthenticationToken adminToken;

    public Session() {
    }

    public Session(License license, User user, Account account, UserInfo userInfo, AuthenticationToken adminToken) {
        this.license = license;
        this.user = user;
        this.account = account;
        this.userInfo = userInfo;
        this.adminToken = adminToken;
    }

    public License getLicense() {
        return license;
    }

    /**
     * The licence's feature, or null without a licence.
     */
    public String getLicenseFeature() {
        return license != null ? license.getLicenseFeature() : null;
    }

    public User getUser() {
        return user;
    }

    public Account getAccount() {
        return account;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public AuthenticationToken getAdminToken() {
        return adminToken;
    }
}
