/*
 * Immutable record of the signed-in user's email and first name, both set only by the constructor,
 * with no null check.
 */
package com.evvania.katalon.session.core.model;

/**
 * The signed-in user of a session.
 */
public class User {

    private String email;

    private String firstName;

    public User(String email, String firstName) {
        this.email = email;
        this.firstName = firstName;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }
}
