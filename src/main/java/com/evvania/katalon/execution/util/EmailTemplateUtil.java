/*
 * Loads the HTML templates of the report e-mails from the class path. Each getter passes a file
 * name to readTemplate, which reads the whole resource as UTF-8 text and throws IOException when
 * the resource is missing, instead of returning null.
 */
package com.evvania.katalon.execution.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The built-in HTML templates of the report e-mails, shipped in the bundle under resources/template/email.
 */
public class EmailTemplateUtil {

    private EmailTemplateUtil() {
    }

    public static String getHTMLTemplateForTestSuite() throws IOException {
        return readTemplate("test_suite_template.html");
    }

    public static String getEmailHTMLTemplateForTestSuiteCollection() throws IOException {
        return readTemplate("test_suite_collection_template.html");
    }

    private static String readTemplate(String fileName) throws IOException {
        // The leading slash makes the path start at the class path root, not at this class's
        // package.
        try (InputStream in = EmailTemplateUtil.class.getResourceAsStream("/resources/template/email/" + fileName)) {
            if (in == null) {
                throw new IOException("Missing e-mail template " + fileName);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
