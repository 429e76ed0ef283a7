package com.evvania.katalon.feature;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * Reaches the registered {@link IFeatureService} from code that is not injected.
 */
public class FeatureServiceConsumer {

    private FeatureServiceConsumer() {
    }

    /**
     * The feature service of the highest ranking.
     * 
     * @throws IllegalStateException when none is registered
     */
    public static IFeatureService getServiceInstance() {
        BundleContext bundleContext = FrameworkUtil.getBundle(FeatureServiceConsumer.class).getBundleContext();
        ServiceReference<IFeatureService> reference = bundleContext.getServiceReference(IFeatureService.class);
        IFeatureService service = reference != null ? bundleContext.getService(reference) : null;
        if (service == null) {
            throw new IllegalStateException("No feature service is registered");
        }
        return service;
    }
}
