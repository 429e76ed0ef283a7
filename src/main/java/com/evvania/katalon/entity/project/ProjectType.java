package com.evvania.katalon.entity.project;

/**
 * The kind of a project, chosen when it is created and stored in its project file.
 */
public enum ProjectType {
    WEBUI("Web"), WEBSERVICE("API/Web Service"), MOBILE("Mobile"), DESKTOP("Desktop"), GENERIC("Generic");

    private final String displayName;

    private ProjectType(String displayName) {
        this.displayName = displayName;
    }

    /**
     * The label that the New Project dialog shows for this type.
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * The type whose label is the given one, or null.
     */
    public static ProjectType fromDisplayName(String displayName) {
        for (ProjectType type : values()) {
            if (type.displayName.equals(displayName)) {
                return type;
            }
        }
        return null;
    }
}
