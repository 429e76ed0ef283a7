package com.evvania.katalon.webserver.types;

/**
 * The email templates a page asks for with {@code ?type=} (EmailTemplateHandler).
 */
public enum HTMLEmailTemplate {
    TEST_SUITE, TEST_SUITE_COLLECTION
}
