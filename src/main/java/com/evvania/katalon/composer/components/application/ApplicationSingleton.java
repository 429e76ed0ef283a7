/*
 * Hands out one eagerly created instance whose getter fetches the application model from the
 * workbench on every call.
 */
package com.evvania.katalon.composer.components.application;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.ui.PlatformUI;

/**
 * The running application model.
 */
public class ApplicationSingleton {
    private static final ApplicationSingleton INSTANCE = new ApplicationSingleton();

    private ApplicationSingleton() {
    }

    public static ApplicationSingleton getInstance() {
        return INSTANCE;
    }

    public MApplication getApplication() {
        // The model is looked up anew on each call, so this needs a running workbench and caches
        // nothing.
        return PlatformUI.getWorkbench().getService(MApplication.class);
    }
}
