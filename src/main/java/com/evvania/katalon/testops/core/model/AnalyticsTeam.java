/*
 * Immutable id and name of a team; TrueUrlBuilder builds no team or project address when the id is
 * null.
 */
package com.evvania.katalon.testops.core.model;

/**
 * A TestOps team, which holds projects.
 */
public class AnalyticsTeam {

    private Long id;

    private String name;

    public AnalyticsTeam(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
