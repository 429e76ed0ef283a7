/*
 * Opens the engine download for the running platform. getDownloadKRELink picks a template by
 * operating system and fills in the official release version, and downloadKRE hands the result to
 * ComponentUtil.triggerLink.
 */
package com.evvania.katalon.util;

import com.evvania.katalon.application.utils.ApplicationInfo;
import com.evvania.katalon.composer.components.util.ComponentUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

public class KREUtil {
    private static final String KRE_DOWNLOAD_LINK_FOR_WINDOWS = "https://download.vendor.example/%s/Studio_Engine_Windows_64-%s.zip";

    private static final String KRE_DOWNLOAD_LINK_FOR_MAC = "https://download.vendor.example/%s/Studio_Engine_MacOS-%s.tar.gz";

    private static final String KRE_DOWNLOAD_LINK_FOR_MAC_ARM = "https://download.vendor.example/%s/Studio_Engine_MacOS_Arm64-%s.tar.gz";

    private static final String KRE_DOWNLOAD_LINK_FOR_LINUX = "https://download.vendor.example/%s/Studio_Engine_Linux_64-%s.tar.gz";

    private KREUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * On an operating system other than Windows, macOS or Linux the link is null, so nothing is
     * opened.
     */
    public static void downloadKRE() {
        String downloadKRELink = getDownloadKRELink();

        if (StringUtils.isNotBlank(downloadKRELink)) {
            ComponentUtil.triggerLink(downloadKRELink);
        }
    }

    /**
     * The checks run Windows, then Mac, then Linux, and the first matching flag decides the
     * template.
     */
    private static String getDownloadKRELink() {
        String appVersion = ApplicationInfo.officialReleaseVersion();

        if (SystemUtils.IS_OS_WINDOWS) {
            return getDownloadKRELinkForWindows(appVersion);
        } else if (SystemUtils.IS_OS_MAC) {
            return getDownloadKRELinkForMac(appVersion);
        } else if (SystemUtils.IS_OS_LINUX) {
            return getDownloadKRELinkForLinux(appVersion);
        }

        return null;
    }

    private static String getDownloadKRELinkForWindows(String appVersion) {
        // The version fills both placeholders, once as the folder and once in the file name.
        return String.format(KRE_DOWNLOAD_LINK_FOR_WINDOWS, appVersion, appVersion);
    }

    private static String getDownloadKRELinkForMac(String appVersion) {
        // Mac builds use the Arm64 package when the reported architecture ends with aarch64, and
        // the Intel package otherwise.
        String template = SystemUtils.OS_ARCH.endsWith("aarch64")
                ? KRE_DOWNLOAD_LINK_FOR_MAC_ARM
                : KRE_DOWNLOAD_LINK_FOR_MAC;
        return String.format(template, appVersion, appVersion);
    }

    private static String getDownloadKRELinkForLinux(String appVersion) {
        return String.format(KRE_DOWNLOAD_LINK_FOR_LINUX, appVersion, appVersion);
    }
}
