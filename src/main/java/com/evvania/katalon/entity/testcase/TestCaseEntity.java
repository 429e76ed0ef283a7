package com.evvania.katalon.entity.testcase;

import com.evvania.katalon.entity.file.FileEntity;
import com.evvania.katalon.entity.project.ProjectEntity;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

/**
 * A test case: a ".tc" file under "Test Cases".
 */
public class TestCaseEntity extends FileEntity {

    public static final String FILE_EXTENSION = ".tc";

    public TestCaseEntity(File file, ProjectEntity project) {
        super(file, project);
    }

    /**
     * The test case's script, one step a line ("" when it has none).
     */
    public String getScript() throws Exception {
        NodeList scripts = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(getLocation()))
                .getElementsByTagName("script");
        return scripts.getLength() == 0 ? "" : scripts.item(0).getTextContent().trim();
    }
}
