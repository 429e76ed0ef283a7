/*
 * Lists test suites by walking the project's test-suite root folder on disk for paths that end in
 * the test-suite extension. getTestSuiteByName calls the full listing every time, so each lookup
 * reads the whole folder tree again.
 */
package com.evvania.katalon.controller;

import com.evvania.katalon.controller.exception.ControllerException;
import com.evvania.katalon.dal.fileservice.FileServiceConstant;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.entity.testsuite.TestSuiteEntity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TestSuiteController {

    private static TestSuiteController instance;

    public static TestSuiteController getInstance() {
        if (instance == null) {
            instance = new TestSuiteController();
        }
        return instance;
    }

    /**
     * Every test suite under the project's "Test Suites" folder, in path order.
     */
    public List<TestSuiteEntity> getAllTestSuites(ProjectEntity project) throws ControllerException {
        Path root = Paths.get(FileServiceConstant.getTestSuiteRootFolderLocation(project.getFolderLocation()));
        // A project without this folder yields an empty, unmodifiable list rather than an error.
        if (!Files.isDirectory(root)) {
            return List.of();
        }
        // Files.walk descends into subfolders at any depth; try-with-resources closes the walk's
        // open directory handles.
        try (Stream<Path> paths = Files.walk(root)) {
            // sorted uses Path's natural ordering, which gives the same order on every call for
            // the same tree.
            return paths.filter(path -> path.toString().endsWith(TestSuiteEntity.FILE_EXTENSION))
                    .sorted()
                    .map(path -> new TestSuiteEntity(path.toFile(), project))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            // An IOException thrown while starting the walk, such as a root that cannot be read,
            // is wrapped.
            throw new ControllerException(e);
        }
    }

    /**
     * The test suite whose name or display id is the given one, or null.
     */
    public TestSuiteEntity getTestSuiteByName(String name, ProjectEntity project) throws ControllerException {
        // A suite matches if either its plain name or its display id equals the argument, and the
        // first match in path order wins. For example, if a suite named "Smoke" exists under both
        // Test Suites/a and Test Suites/b, the one under a is returned.
        return getAllTestSuites(project).stream()
                .filter(testSuite -> testSuite.getName().equals(name) || testSuite.getIdForDisplay().equals(name))
                .findFirst()
                .orElse(null);
    }
}
