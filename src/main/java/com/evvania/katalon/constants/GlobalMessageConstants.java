package com.evvania.katalon.constants;

/**
 * Button labels shared by the program's dialogs.
 */
public class GlobalMessageConstants {

    public static final String DIA_OK = "OK";

    public static final String DIA_CANCEL = "Cancel";
}
