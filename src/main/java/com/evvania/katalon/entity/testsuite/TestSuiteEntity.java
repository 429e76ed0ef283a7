package com.evvania.katalon.entity.testsuite;

import com.evvania.katalon.entity.file.FileEntity;
import com.evvania.katalon.entity.project.ProjectEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

/**
 * A test suite: a ".ts" file under "Test Suites".
 */
public class TestSuiteEntity extends FileEntity {

    public static final String FILE_EXTENSION = ".ts";

    public TestSuiteEntity(File file, ProjectEntity project) {
        super(file, project);
    }

    /**
     * The text of each element with the tag in the suite's file, in order (e.g. "testCaseId": the display ids of
     * its test cases).
     */
    public List<String> read(String tag) throws Exception {
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(getLocation()))
                .getElementsByTagName(tag);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            values.add(nodes.item(i).getTextContent().trim());
        }
        return values;
    }
}
