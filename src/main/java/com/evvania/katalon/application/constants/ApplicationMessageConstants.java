/*
 * Fixed user-facing messages reporting the result of a licence file check.
 */
package com.evvania.katalon.application.constants;

public class ApplicationMessageConstants {

    public static final String LICENSE_INVALID = "The license file is not valid.";

    public static final String TESTING_LICENSE_MACHINE_ID_CORRECT = "The license file is valid for this machine.";
}
