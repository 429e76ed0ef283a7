/*
 * Builds a BDD sample project. It picks a free name under the default projects folder and creates
 * an empty generic project there. It then copies every entry found under the bundle's sample
 * folder into the project folder, keeping relative paths, and opens the project. Failures in
 * creation or copying propagate to the caller.
 */
package com.evvania.katalon.composer.project.template;

import com.evvania.katalon.constants.GlobalStringConstants;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.entity.project.ProjectType;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Enumeration;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Creates the sample projects shipped in the bundle under resources/samples.
 */
public class SampleProjectProvider {

    private static final String BDD_SAMPLE_FOLDER = "resources/samples/bdd";

    private static final String BDD_SAMPLE_PROJECT_NAME = "BDD Sample Project";

    private static SampleProjectProvider instance;

    public static SampleProjectProvider getInstance() {
        if (instance == null) {
            instance = new SampleProjectProvider();
        }
        return instance;
    }

    /**
     * Creates the BDD sample project (the "operations" features, step definitions, test case and test suite) in
     * the default projects folder under a name not taken yet, and opens it.
     * 
     * @return true once the project is open
     */
    public boolean createFirstBDDSampleProject() throws Exception {
        File parentFolder = new File(GlobalStringConstants.DEFAULT_PROJECT_LOCATION);
        parentFolder.mkdirs();
        String name = BDD_SAMPLE_PROJECT_NAME;
        // Example: if "BDD Sample Project" and "BDD Sample Project 1" both exist, the loop ends at
        // "BDD Sample Project 2".
        for (int index = 1; new File(parentFolder, name).exists(); index++) {
            name = BDD_SAMPLE_PROJECT_NAME + " " + index;
        }
        ProjectController controller = ProjectController.getInstance();
        ProjectEntity project = controller.newProject(name, ProjectType.GENERIC, parentFolder.getAbsolutePath());

        Bundle bundle = FrameworkUtil.getBundle(SampleProjectProvider.class);
        Enumeration<URL> entries = bundle.findEntries(BDD_SAMPLE_FOLDER, "*", true);
        for (URL entry : Collections.list(entries)) {
            // Bundle entry paths start with a slash, so length + 2 drops the leading slash, the
            // folder and the slash after it: "/resources/samples/bdd/dir/a.txt" becomes
            // "dir/a.txt".
            String relativePath = entry.getPath().substring(BDD_SAMPLE_FOLDER.length() + 2);
            File target = new File(project.getFolderLocation(), relativePath);
            // Folder entries end with a slash and only need creating.
            if (relativePath.endsWith("/")) {
                target.mkdirs();
                continue;
            }
            // Parent folders are created here as well, since a file's entry may come before its
            // folder's entry.
            target.getParentFile().mkdirs();
            try (InputStream in = entry.openStream()) {
                // Replaces any file the new project already wrote at the same path.
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        controller.openProject(project.getFolderLocation());
        return true;
    }
}
