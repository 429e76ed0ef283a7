package com.evvania.katalon.composer.components.services;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.ui.PlatformUI;

/**
 * The part service of the active window.
 */
public class PartServiceSingleton {
    private static final PartServiceSingleton INSTANCE = new PartServiceSingleton();

    private PartServiceSingleton() {
    }

    public static PartServiceSingleton getInstance() {
        return INSTANCE;
    }

    public EPartService getPartService() {
        MApplication application = PlatformUI.getWorkbench().getService(MApplication.class);
        return application.getContext().getActiveLeaf().get(EPartService.class);
    }
}
