package com.evvania.katalon.entity.testcase;

import com.evvania.katalon.entity.file.FileEntity;
import com.evvania.katalon.entity.project.ProjectEntity;

import java.io.File;

/**
 * A test case: a ".tc" file under "Test Cases".
 */
public class TestCaseEntity extends FileEntity {

    public static final String FILE_EXTENSION = ".tc";

    public TestCaseEntity(File file, ProjectEntity project) {
        super(file, project);
    }
}
