/*
 * Immutable value of a project's id, name and team id, set once by the constructor.
 */
package com.evvania.katalon.testops.core.model;

/**
 * A TestOps project.
 */
public class AnalyticsProject {

    private Long id;

    private String name;

    /**
     * TrueUrlBuilder does not read this id; it takes the team separately.
     */
    private Long teamId;

    public AnalyticsProject(Long id, String name, Long teamId) {
        this.id = id;
        this.name = name;
        this.teamId = teamId;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Long getTeamId() {
        return teamId;
    }
}
