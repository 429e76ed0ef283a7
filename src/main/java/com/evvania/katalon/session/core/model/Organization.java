/*
 * Holds an organization's ids, name and domain, all set once by the constructor and read only
 * through getters, so an instance does not change after it is built.
 */
package com.evvania.katalon.session.core.model;

/**
 * Organization of an account, as listed in the user's information.
 */
public class Organization {

    private Long id;

    private String name;

    private String domain;

    /**
     * The owning account is kept as plain id and uuid values rather than as an Account object.
     */
    private Long accountId;

    private String accountUuid;

    public Organization(Long id, String name, String domain, Long accountId, String accountUuid) {
        this.id = id;
        this.name = name;
        this.domain = domain;
        this.accountId = accountId;
        this.accountUuid = accountUuid;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDomain() {
        return domain;
    }

    public Long getAccountId() {
        return accountId;
    }

    public String getAccountUuid() {
        return accountUuid;
    }
}
