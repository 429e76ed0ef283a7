package com.evvania.katalon.session.core.model;

/**
 * Account (the paying customer) that a session or a TestOps integration belongs to.
 */
public class Account {

    private Long id;

    private String uuid;

    private String name;

    private String domain;

    public Account(Long id, String uuid, String name, String domain) {
        this.id = id;
        this.uuid = uuid;
        this.name = name;
        this.domain = domain;
    }

    public Long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getDomain() {
        return domain;
    }
}
