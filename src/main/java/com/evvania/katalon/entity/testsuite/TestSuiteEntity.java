package com.evvania.katalon.entity.testsuite;

import com.evvania.katalon.entity.file.FileEntity;
import com.evvania.katalon.entity.project.ProjectEntity;

import java.io.File;

/**
 * A test suite: a ".ts" file under "Test Suites".
 */
public class TestSuiteEntity extends FileEntity {

    public static final String FILE_EXTENSION = ".ts";

    public TestSuiteEntity(File file, ProjectEntity project) {
        super(file, project);
    }
}
