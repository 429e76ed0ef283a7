package com.evvania.katalon.application.utils;

import com.evvania.katalon.session.core.model.LicenseType;

public class LicenseUtil {

    /**
     * Whether the program is activated with a free licence.
     */
    public static boolean isFreeLicense() {
        return ActivationInfoCollector.getLicenseType() == LicenseType.FREE;
    }
}
