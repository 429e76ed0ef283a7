package com.evvania.katalon.composer.components.impl.util;

/**
 * The ids of the editor parts that show entities, built from the entities' ids, so that an editor
 * already open for an entity is found again.
 */
public class EntityPartUtil {

    public static final String TEST_CASE_COMPOSITE_PART_ID_PREFIX = "com.evvania.katalon.composer.testcase.compositepart";

    public static final String TEST_OBJECT_PART_ID_PREFIX = "com.evvania.katalon.composer.testobject.part";

    public static final String TEST_SUITE_COMPOSITE_PART_ID_PREFIX = "com.evvania.katalon.composer.testsuite.compositepart";

    private EntityPartUtil() {
    }

    public static String getTestCaseCompositePartId(String testCaseId) {
        return TEST_CASE_COMPOSITE_PART_ID_PREFIX + "(" + testCaseId + ")";
    }

    public static String getTestObjectPartId(String testObjectId) {
        return TEST_OBJECT_PART_ID_PREFIX + "(" + testObjectId + ")";
    }

    public static String getTestSuiteCompositePartId(String testSuiteId) {
        return TEST_SUITE_COMPOSITE_PART_ID_PREFIX + "(" + testSuiteId + ")";
    }
}
