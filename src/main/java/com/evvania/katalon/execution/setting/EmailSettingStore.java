/*
 * Looks up a project's HTML e-mail templates, one for a test suite and one for a suite collection.
 * Each lookup reads the properties file again, so edits on disk take effect on the next call, and
 * it falls back to EmailTemplateUtil when the key is absent.
 */
package com.evvania.katalon.execution.setting;

import com.evvania.katalon.dal.fileservice.FileServiceConstant;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.execution.util.EmailTemplateUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The e-mail settings of a project, in "settings/email.properties" of its folder. A template the project does not
 * set is the built-in one.
 */
public class EmailSettingStore {

    /**
     * A key that is present with an empty value counts as set, so the built-in template is then
     * not used.
     */
    private static final String TEST_SUITE_TEMPLATE = "testSuiteHtmlTemplate";

    private static final String TEST_SUITE_COLLECTION_TEMPLATE = "testSuiteCollectionHtmlTemplate";

    private final ProjectEntity project;

    public EmailSettingStore(ProjectEntity project) {
        this.project = project;
    }

    public String getEmailHTMLTemplateForTestSuite() throws IOException {
        String template = getSettings().getProperty(TEST_SUITE_TEMPLATE);
        return template != null ? template : EmailTemplateUtil.getHTMLTemplateForTestSuite();
    }

    public String getEmailHTMLTemplateForTestSuiteCollection() throws IOException {
        String template = getSettings().getProperty(TEST_SUITE_COLLECTION_TEMPLATE);
        return template != null ? template : EmailTemplateUtil.getEmailHTMLTemplateForTestSuiteCollection();
    }

    private Properties getSettings() throws IOException {
        Properties settings = new Properties();
        File file = new File(FileServiceConstant.getSettingsFolderLocation(project.getFolderLocation()),
                "email.properties");
        // A missing settings file, or a folder in its place, gives empty settings rather than an
        // error; only a failure to read an existing file throws IOException.
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                settings.load(in);
            }
        }
        return settings;
    }
}
