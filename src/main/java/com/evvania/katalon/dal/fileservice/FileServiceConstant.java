/*
 * Builds the paths of a project's standard folders by joining the project folder to fixed names
 * with the platform separator. Each method only joins strings: nothing checks that the folders
 * exist, and a project folder that ends in a separator yields a doubled one.
 */
package com.evvania.katalon.dal.fileservice;

import java.io.File;

/**
 * The folder layout of a project.
 */
public class FileServiceConstant {

    public static final String TEST_CASE_ROOT_FOLDER_NAME = "Test Cases";

    public static final String TEST_SUITE_ROOT_FOLDER_NAME = "Test Suites";

    public static final String OBJECT_REPOSITORY_ROOT_FOLDER_NAME = "Object Repository";

    public static final String INCLUDE_ROOT_FOLDER_NAME = "Include";

    /**
     * Unlike the other folder names this one is lower-case, and file systems that compare case
     * exactly need it as written.
     */
    public static final String SETTINGS_ROOT_FOLDER_NAME = "settings";

    public static final String OPERATIONS_FOLDER_NAME = "operations";

    /**
     * The private constructor leaves only the static members for use.
     */
    private FileServiceConstant() {
    }

    public static String getTestCaseRootFolderLocation(String projectFolder) {
        // For example, "/home/u/Demo" gives "/home/u/Demo/Test Cases" on Unix, and backslash
        // separators are used on Windows.
        return projectFolder + File.separator + TEST_CASE_ROOT_FOLDER_NAME;
    }

    public static String getTestSuiteRootFolderLocation(String projectFolder) {
        return projectFolder + File.separator + TEST_SUITE_ROOT_FOLDER_NAME;
    }

    public static String getObjectRepositoryRootFolderLocation(String projectFolder) {
        return projectFolder + File.separator + OBJECT_REPOSITORY_ROOT_FOLDER_NAME;
    }

    public static String getSettingsFolderLocation(String projectFolder) {
        return projectFolder + File.separator + SETTINGS_ROOT_FOLDER_NAME;
    }

    public static String getScriptFolderLocation(String projectFolder) {
        // Scripts sit two levels down, so "/p" gives "/p/Include/scripts".
        return projectFolder + File.separator + INCLUDE_ROOT_FOLDER_NAME + File.separator + "scripts";
    }

    public static String getGroovyScriptFolderLocation(String projectFolder) {
        // Built on getScriptFolderLocation, so changing the scripts folder moves this one with it.
        return getScriptFolderLocation(projectFolder) + File.separator + "groovy";
    }

    public static String getFeatureFolderLocation(String projectFolder) {
        return projectFolder + File.separator + INCLUDE_ROOT_FOLDER_NAME + File.separator + "features";
    }

    public static String getOperationsFeaturesFolderLocation(String projectFolder) {
        // For "/p" this is "/p/Include/features/operations".
        return getFeatureFolderLocation(projectFolder) + File.separator + OPERATIONS_FOLDER_NAME;
    }
}
