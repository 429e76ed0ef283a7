package com.evvania.katalon.session.core.model;

import java.util.List;

/**
 * What the sign-in server knows of the user: the organizations the user belongs to.
 */
public class UserInfo {

    private List<Organization> organizations;

    public UserInfo(List<Organization> organizations) {
        this.organizations = organizations;
    }

    public List<Organization> getOrganizations() {
        return organizations;
    }
}
