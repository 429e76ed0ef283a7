/*
 * Documentation page addresses kept as plain string constants. Each value is a complete absolute
 * address with no placeholder to fill, so it needs no base to be joined on before use.
 */
package com.evvania.katalon.constants;

/**
 * Addresses of the documentation pages the program opens in the browser.
 */
public class DocumentationMessageConstants {

    public static final String TROUBLESHOOT_ACTIVATION = "https://docs.vendor.example/studio/activation/troubleshoot-activation";

    public static final String DOWNLOAD_FREE_EDITION = "https://docs.vendor.example/studio/get-started/download-free-edition";

    /**
     * The name speaks of on-premise, but the page it holds is the one on the license server,
     * beside the other activation pages.
     */
    public static final String KATALON_ONPREMISE = "https://docs.vendor.example/studio/activation/license-server";

    public static final String OFFLINE_ACTIVATION = "https://docs.vendor.example/studio/activation/offline-activation";

    public static final String AUTHENTICATION_PROXY = "https://docs.vendor.example/studio/settings/authentication-proxy";

    /**
     * Unlike the other constants, which all share one documentation section, this one points into
     * a different section.
     */
    public static final String LEARN_MORE_ABOUT_CI_CD_LINK = "https://docs.vendor.example/runtime-engine/ci-cd-integration";

    public static final String SEND_REPORT_TO_YOUR_TEAM = "https://docs.vendor.example/studio/reports/send-reports";
}
