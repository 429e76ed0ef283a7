package com.evvania.katalon.session.core.model;

/**
 * The signed-in user of a session.
 */
public class User {

    private String email;

    public User(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
