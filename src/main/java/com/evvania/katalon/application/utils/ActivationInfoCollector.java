package com.evvania.katalon.application.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

import com.evvania.katalon.session.core.model.License;
import com.evvania.katalon.session.core.model.LicenseType;
import com.evvania.katalon.session.core.services.ISessionController;

/**
 * Reads the activation state from the session of the {@link ISessionController} service.
 */
public class ActivationInfoCollector {

    /**
     * The type of the session's licence; null when the program is not activated.
     */
    public static LicenseType getLicenseType() {
        License license = getLicense();
        return license != null ? license.getLicenseType() : null;
    }

    /**
     * Whether the program was activated with an offline licence file.
     */
    public static boolean isLicenseOffline() {
        License license = getLicense();
        return license != null && license.isOffline();
    }

    /**
     * The licence's expiration date as "MMMMM dd, yyyy" (an offline licence stores it in seconds); null when the
     * licence has none.
     */
    public static String getExpirationDate() {
        License license = getLicense();
        if (license == null || license.getExpirationDate() == null) {
            return null;
        }
        return new SimpleDateFormat("MMMMM dd, yyyy").format(new Date(license.getExpirationDate() * 1000L));
    }

    private static License getLicense() {
        BundleContext context = FrameworkUtil.getBundle(ActivationInfoCollector.class).getBundleContext();
        ServiceReference<ISessionController> reference = context.getServiceReference(ISessionController.class);
        if (reference == null) {
            return null;
        }
        try {
            ISessionController sessionController = context.getService(reference);
            return sessionController != null ? sessionController.getSession().getLicense() : null;
        } finally {
            context.ungetService(reference);
        }
    }
}
