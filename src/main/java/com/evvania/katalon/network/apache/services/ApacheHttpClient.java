package com.evvania.katalon.network.apache.services;

/**
 * The program's Apache HTTP client. Kerberos (SPNEGO) authentication is used only once the start-up has
 * found it supported.
 */
public class ApacheHttpClient {

    private static volatile boolean kerberosSupported;

    public static void setKerberosSupported(boolean supported) {
        kerberosSupported = supported;
    }

    public static boolean isKerberosSupported() {
        return kerberosSupported;
    }
}
