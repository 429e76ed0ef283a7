/*
 * Holds one relative path string, shared as a constant.
 */
package com.evvania.katalon.webserver.constants;

public class RemoteFileDomainProvider {

    public static final String REMOTE_START_PAGE_PATH = "v1/user-engagement/start-page/web-url";

}
