package com.evvania.katalon.session.core.model;

/**
 * Settings that the organization's administrators manage for the program.
 */
public class AdministrationManagedKsSetting {

    private boolean g3;

    public AdministrationManagedKsSetting(boolean g3) {
        this.g3 = g3;
    }

    public boolean isG3() {
        return g3;
    }
}
