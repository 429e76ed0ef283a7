/*
 * A plain holder for the open project's TestOps settings; a handler fills it through the setters
 * and sends it to a page as JSON. It has no getters, so its fields are read only by a reflective
 * JSON writer such as CustomRequest's Gson, which uses each field name as the JSON key. Renaming a
 * field therefore changes what the pages receive. Gson leaves out fields that are null by default,
 * so an unset project or URL is missing from the JSON rather than null.
 */
package com.evvania.katalon.webserver.types;

/**
 * The open project's TestOps configuration as the pages read it (sent as JSON).
 */
public class ProjectConfiguration {
    /**
     * Null until set, and then absent from the JSON, for example when the project is not
     * integrated.
     */
    private TestOpsProject testOpsProject;

    private String testOpsServerUrl;

    /**
     * Primitive booleans are never null, so these flags are always written and default to false.
     */
    private boolean integrationEnabled;

    private boolean inKsProject;

    private boolean g3;

    private String testOpsExecutionsUrl;

    private String testOpsTestPlanningUrl;

    public void setTestOpsProject(TestOpsProject testOpsProject) {
        this.testOpsProject = testOpsProject;
    }

    public void setTestOpsServerUrl(String testOpsServerUrl) {
        this.testOpsServerUrl = testOpsServerUrl;
    }

    public void setIntegrationEnabled(boolean integrationEnabled) {
        this.integrationEnabled = integrationEnabled;
    }

    public void setInKsProject(boolean inKsProject) {
        this.inKsProject = inKsProject;
    }

    public void setG3(boolean g3) {
        this.g3 = g3;
    }

    public void setTestOpsExecutionsUrl(String testOpsExecutionsUrl) {
        this.testOpsExecutionsUrl = testOpsExecutionsUrl;
    }

    public void setTestOpsTestPlanningUrl(String testOpsTestPlanningUrl) {
        this.testOpsTestPlanningUrl = testOpsTestPlanningUrl;
    }

    /**
     * The TestOps project, organization and team the open project is integrated with.
     */
    public static class TestOpsProject {
        /**
         * The ids are boxed Longs, so an unknown id stays null and is left out of the JSON instead
         * of being sent as 0.
         */
        private Long id;

        private String name;

        private Long organizationId;

        private String organizationName;

        private Long teamId;

        private String teamName;

        public void setId(Long id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setOrganizationId(Long organizationId) {
            this.organizationId = organizationId;
        }

        public void setOrganizationName(String organizationName) {
            this.organizationName = organizationName;
        }

        public void setTeamId(Long teamId) {
            this.teamId = teamId;
        }

        public void setTeamName(String teamName) {
            this.teamName = teamName;
        }
    }
}
