/*
 * Holds message texts for web server responses; RemoteFileHandler sends MSG_CAN_NOT_LOAD_RESOURCE
 * when the remote fetch fails with an error status.
 */
package com.evvania.katalon.webserver.constants;

public class WebServerConstant {

    public static String MSG_SESSION_EXPIRED_TOKEN = "Token expired.";

    public static String MSG_SOCKET_ERROR = "UnknownHost Exception or SocketException";
    
    public static String MSG_CAN_NOT_LOAD_RESOURCE = "Can not load the resource. Please try again later.";

}
